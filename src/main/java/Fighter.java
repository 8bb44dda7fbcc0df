/*
 * A fighting-game character built on Entity. create builds one of five fixed presets from a name
 * string, filling frame tables, striking points, stats and quote lines. update then runs once per
 * tick as a state machine over the state field. Presses arrive through handleKey and releaseKey,
 * either from the player or from decideAiAction, which picks simulated key codes by random rolls
 * weighted by aggression. Hits are resolved on the defender: the attacker calls opponent.tryHit(),
 * which tests the attacker's striking point against the defender's frame box and then changes
 * stamina, both meters and the defender's state. Two fighters point at each other through opponent
 * and share stage, which the move, hit and AI paths dereference, so both fields must be set before
 * those run.
 */
import java.util.Vector;

public final class Fighter extends Entity
{
	/**
	 * Static, so it is shared by every Fighter: each create call overwrites it, setting 10 for one
	 * preset and 0 for the others.
	 */
	public static int selectedId = 0;

	/**
	 * Walk direction, -1 for left and 1 for right as set by handleKey; update walks this way in
	 * state 2, and tryHit treats walking away from the attacker as guarding.
	 */
	private byte facing;
	/**
	 * Distance from the sprite's top to its feet; resetPosition places the sprite at y = 102 -
	 * groundY, so every preset stands on the same line.
	 */
	private byte groundY;
	/**
	 * Subtracted from 44 in resetPosition to get the left starting x.
	 */
	private byte idleOffset;

	/**
	 * setState picks the frame list: 1 idle, 2 walk, 3 guarded hit, 4 and 5 the normal attack
	 * keys, 6 special (attackTimeline), 7 unguarded hit, 8 defeatFrames, 9 victoryFrames and 10
	 * recovery.
	 */
	public byte state = 1;

	/**
	 * Frame lists hold indices into the image strip, not positions; setState points currentFrames
	 * at one of them, and framePosition indexes into that list.
	 */
	private byte[] walkFrames;
	private byte[] idleFrames;
	private byte[] guardFrames;
	private byte[] punchFrames;
	private byte[] kickFrames;

	private byte[] hitFrames;
	private byte[] defeatFrames;
	private byte[] victoryFrames;
	private byte[] recoveryFrames;
	/**
	 * The list being played; playFrame reads currentFrames[framePosition], so framePosition must
	 * be valid for the new list whenever this changes.
	 */
	private byte[] currentFrames;
	/**
	 * Special-move frames placed back to back: attackRange splits them into three segments that
	 * keys 42, 48 and 35 play, and key 53 plays them end to end.
	 */
	private byte[] attackTimeline;
	/**
	 * Parallel to attackTimeline. 0 means no movement at that position; any other value is the
	 * pixel step by which update moves the attacker toward its target, and by which it pushes a
	 * target that is hit.
	 */
	private byte[] frameFlags;

	/**
	 * Indexed by strip frame: -1 means the frame has no striking point, otherwise the value is an
	 * offset from the draw position, used by computeReachX and computeReachY.
	 */
	private byte[] reachX;
	private byte[] reachY;

	private boolean forwardPressed;
	private boolean backPressed;
	/**
	 * Cleared on this fighter when the opponent launches a special. While it is false, the hit and
	 * guard states (7 and 3) do not count down, so this fighter is held until update sets it back.
	 */
	private boolean readyToAttack;

	private Fighter(byte imageId, byte frameCount, byte startFacing)
	{
		super(imageId, frameCount);
		// Stored opposite to the argument: -1 gives 1, and any other value gives -1.
		facing = (byte)(startFacing != -1 ? -1 : 1);
		readyToAttack = true;
		projectiles = new Vector();
	}

	/**
	 * Matches the name exactly, then starts the preset idle at position 0, places it with
	 * resetPosition and draws it. The facing argument picks the starting side and the mirroring,
	 * while the field gets the inverted value from the constructor.
	 */
	public static final Fighter create(String who, byte facing)
	{
		Fighter killer = null;

		if (who.equals("小兰"))
		{
			selectedId = 0;
			// The second argument is 11, matching the eleven setFrameData calls and the 11 entries
			// in reachX and reachY.
			killer = new Fighter((byte)11, (byte)11, facing); 
			killer.name = "小兰";
			killer.walkFrames = new byte[]{0, 1};
			killer.idleFrames = new byte[]{0, 1};
			killer.guardFrames = new byte[]{2};
			killer.punchFrames = new byte[]{4};
			killer.kickFrames = new byte[]{5};
			killer.hitFrames = new byte[]{8};
			killer.defeatFrames = new byte[]{9};
			killer.victoryFrames = new byte[]{10};
			killer.recoveryFrames = new byte[]{1};
			// Worked with attackRange {4, 10, 15}: key 42 advances from 0 through positions 1 to
			// 4; key 48 is set to 5 and runs to 10; key 35 is set to 11 and runs to 15; key 53
			// runs 1 to 15.
			killer.attackTimeline = new byte[]{3, 2, 3, 4, 4, 3, 7, 6, 7, 6, 7, 4, 4, 4, 4, 2};
		  	// Same length as attackTimeline (16 here), because update indexes both with
		  	// framePosition.
		  	killer.frameFlags = new byte[]{0, 0, 0, 0, 4, 4, 0, 4, 4, 4, 0, 4, 4, 4, 4, 0};

			// attackRange holds the last timeline position of each special segment. blockRange
			// holds the position where that segment's final hit test runs and the target is
			// released.
			killer.attackRange = new byte[]{4, 10, 15};
			killer.blockRange = new byte[]{4, 9, 14};
			// Only strip frames 3 to 6 have a striking point; every other frame holds -1, so
			// tryHit never connects while those frames show.
			killer.reachX = new byte[]{-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			killer.reachY = new byte[]{-1, -1, -1, 30, 15, 18, 43, -1, -1, -1, -1};
			killer.idleOffset = 27;
			killer.groundY =  47;

			// Registers each of the 11 strip frames through Entity; the frame numbers here are
			// what the frame lists and reachX/reachY refer to.
			killer.setFrameData((byte)0, 30, 48, 0, 14, 46); 
			killer.setFrameData((byte)1, 27, 48, 30, 14, 46); 
			killer.setFrameData((byte)2, 28, 48, 57, 12, 46); 
			killer.setFrameData((byte)3, 41, 48, 85, 32, 46); 
			killer.setFrameData((byte)4, 43, 48, 125, 41, 46); 
			killer.setFrameData((byte)5, 42, 48, 168, 51, 46); 
			killer.setFrameData((byte)6, 41, 48, 210, 36, 46); 
			killer.setFrameData((byte)7, 27, 48, 250, 17, 46); 
			killer.setFrameData((byte)8, 26, 48, 277, 14, 46); 
		  	killer.setFrameData((byte)9, 46, 48, 303, 18, 45); 
			killer.setFrameData((byte)10, 18, 48, 348, 17, 46); 

			killer.weight = 1;
			killer.speed = 3;
			killer.stepSize = 2;
			killer.defense = 2;
			killer.damage = 2;

			killer.introQuotes = new String[]{
				"我叫小兰，为",
				"了师傅的药费", 
				"，我不会放弃",
				"的，原谅我。"
			};
			killer.firstRivalQuotes = new String[]{
				"请不要逼我，",
				"我并不喜欢暴",
				"力。"
			};
			killer.secondRivalQuotes = new String[]{
				"我没有什么时",
				"间了，我要赶",
				"快结束战斗拿",
				"奖金为师傅治",
				"病。"
			};
			killer.firstRival = 2;
			killer.secondRival = 3;
			
		}
		else if (who.equals("杰米"))
		{
			selectedId = 10;
			killer = new Fighter((byte)9, (byte)11, facing);
			killer.name = "杰米";
			killer.walkFrames = new byte[]{0, 1};
			killer.idleFrames = new byte[]{0, 1};
			killer.guardFrames = new byte[]{2};
			killer.punchFrames = new byte[]{3};
			killer.kickFrames = new byte[]{5};
			killer.hitFrames = new byte[]{8};
			killer.defeatFrames = new byte[]{9};
			killer.victoryFrames = new byte[]{10};
			killer.recoveryFrames = new byte[]{1};
			killer.attackTimeline = new byte[]{3, 1, 3, 1, 4, 4, 4, 7, 5, 7, 5, 7, 6, 6, 6, 6, 6, 7};
		  	killer.frameFlags = new byte[]{0, 0, 0, 0, 0, 4, 4, 0, 4, 0, 4, 0, 4, 4, 4, 4, 4, 0};


			killer.attackRange = new byte[]{6, 10, 17};
			killer.blockRange = new byte[]{6, 10, 16};

			killer.reachX = new byte[]{-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			killer.reachY = new byte[]{-1, -1, -1, 12, 14, 12, 41, -1, -1, -1, -1};
			killer.idleOffset = 31;
			killer.groundY =  54;

			killer.setFrameData((byte)0, 34, 54, 0, 18, 43);
			killer.setFrameData((byte)1, 36, 54, 36, 18, 43);
			killer.setFrameData((byte)2, 42, 54, 71, 20, 43);
			killer.setFrameData((byte)3, 45, 54, 113, 44, 43);
			killer.setFrameData((byte)4, 55, 54, 157, 46, 43);
			killer.setFrameData((byte)5, 46, 54, 212, 49, 43);
			killer.setFrameData((byte)6, 51, 54, 258, 32, 43);
			killer.setFrameData((byte)7, 37, 54, 309, 16, 43);
			killer.setFrameData((byte)8, 36, 54, 345, 14, 43);
			killer.setFrameData((byte)9, 60, 54, 381, 23, 38);
			killer.setFrameData((byte)10, 28, 54, 441, 19, 43);


			killer.weight = 2;
			killer.speed = 2;
			killer.stepSize = 3;
			killer.defense = 1;
			killer.damage = 2;

			killer.introQuotes = new String[]{
				"我要用我的拳",
				"头来告诉你什",
				"么是张正义。"
			};
			killer.firstRivalQuotes = new String[]{
				"这个世界没有", 
				"正义可言。"
			};
			killer.secondRivalQuotes = new String[]{
				"我要为我的朋",
				"友伸张正义，",
				"不要阻拦我。"
			};
			killer.firstRival = 1;
			killer.secondRival = 5;
		}
		else if (who.equals("王芳"))
		{
			selectedId = 0;
			killer = new Fighter((byte)17, (byte)11, facing); 
			killer.name = "王芳";
			killer.walkFrames = new byte[]{0, 1};
			killer.idleFrames = new byte[]{0, 1};
			killer.guardFrames = new byte[]{2};
			killer.punchFrames = new byte[]{3};
			killer.kickFrames = new byte[]{5};
			killer.hitFrames = new byte[]{8};
			killer.defeatFrames = new byte[]{9};
			killer.victoryFrames = new byte[]{10};
			killer.recoveryFrames = new byte[]{1};
			killer.attackTimeline = new byte[]{3, 1, 3, 1, 3, 4, 4, 4, 4, 7, 5, 7, 6, 6, 6, 6, 1};
		  	killer.frameFlags = new byte[]{0, 0, 0, 0, 0, 4, 4, 4, 4, 0, 4, 0, 4, 4, 4, 4, 0};


			killer.attackRange = new byte[]{4, 8, 16};
			killer.blockRange = new byte[]{4, 8, 15};

			killer.reachX = new byte[]{-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			killer.reachY = new byte[]{-1, -1, -1, 16, 17, 10, 41, -1, -1, -1, -1};
			killer.idleOffset = 37;
			killer.groundY =  52;

			killer.setFrameData((byte)0, 34, 52, 0, 23, 47);
			killer.setFrameData((byte)1, 34, 52, 33, 23, 47);
			killer.setFrameData((byte)2, 32, 52, 67, 24, 47);
			killer.setFrameData((byte)3, 67, 52, 99, 52, 47);
			killer.setFrameData((byte)4, 53, 52, 165, 35, 47);
			killer.setFrameData((byte)5, 46, 52, 218, 32, 47);
			killer.setFrameData((byte)6, 46, 52, 264, 38, 76);
			killer.setFrameData((byte)7, 27, 52, 309, 10, 47);
			killer.setFrameData((byte)8, 33, 52, 336, 26, 47);
			killer.setFrameData((byte)9, 51, 52, 368, 19, 43);
			killer.setFrameData((byte)10, 45, 52, 419, 14, 47);


			killer.weight = 2;
			killer.speed = 2;
			killer.stepSize = 2;
			killer.defense = 2;
			killer.damage = 2;

			killer.introQuotes = new String[]{
				"我会让你明白",
				"武术的真谛。" 
			};
			killer.firstRivalQuotes = new String[]{
				"我的拳头会告",
				"诉你什么是真",
				"正的武术！"
			};
			killer.secondRivalQuotes = new String[]{
				"让我们真正的",
				"较量一下，你",
				"准备好了吗？"
			};
			killer.firstRival = 0;
			killer.secondRival = 5;
		}
		else if (who.equals("小丑呢姆"))
		{
			selectedId = 0;
			killer = new Fighter((byte)15, (byte)11, facing);
			killer.name = "小丑呢姆";
			killer.walkFrames = new byte[]{0, 1};
			killer.idleFrames = new byte[]{0, 1};
			killer.guardFrames = new byte[]{2};
			killer.punchFrames = new byte[]{3};
			killer.kickFrames = new byte[]{5};
			killer.hitFrames = new byte[]{8};
			killer.defeatFrames = new byte[]{9};
			killer.victoryFrames = new byte[]{10};
			killer.recoveryFrames = new byte[]{1};
			killer.attackTimeline = new byte[]{3, 1, 3, 1, 3, 4, 4, 4, 5, 7, 5, 7, 6, 6, 6, 6, 6, 1};
		  	killer.frameFlags = new byte[]{0, 0, 0, 0, 0, 4, 4, 4, 4, 0, 4, 0, 4, 4, 4, 4, 4, 0};


			killer.attackRange = new byte[]{7, 10, 17};
			killer.blockRange = new byte[]{7, 10, 16};

			killer.reachX = new byte[]{-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			killer.reachY = new byte[]{-1, -1, -1, 24, 24, 12, 34, -1, -1, -1, -1};
			killer.idleOffset = 30;
			killer.groundY = 59;

			killer.setFrameData((byte)0, 23, 59, 0, 14, 56);
			killer.setFrameData((byte)1, 21, 59, 22, 17, 56);
			killer.setFrameData((byte)2, 18, 59, 43, 14, 56);
			killer.setFrameData((byte)3, 45, 59, 61, 36, 56);
			killer.setFrameData((byte)4, 36, 59, 105, 42, 56);
			killer.setFrameData((byte)5, 45, 59, 141, 45, 56);
			killer.setFrameData((byte)6, 39, 59, 186, 35, 56);
			killer.setFrameData((byte)7, 40, 59, 225, 16, 56);
			killer.setFrameData((byte)8, 35, 59, 265, 17, 56);
			killer.setFrameData((byte)9, 42, 59, 300, 21, 55);
			killer.setFrameData((byte)10, 21, 59, 342, 13, 56);

			killer.weight = 2;
			killer.speed = 2;
			killer.stepSize = 2;
			killer.defense = 2;
			killer.damage = 2;

			killer.introQuotes = new String[]{
				"废话少说，我",
				"马上要你死在",
				"我的手上了!"
			};
			killer.firstRivalQuotes = new String[]{
				"让我看看你到",
				"底有什么实力"
			};
			killer.secondRivalQuotes = new String[]{
				"这将是你最后",
				"的时刻，还有",
				"什么遗言吗？"
			};
			killer.firstRival = 4;
			killer.secondRival = 3;
		}
		else if (who.equals("蓝光"))
		{
			selectedId = 0;
			killer = new Fighter((byte)19, (byte)11, facing);
			killer.name = "蓝光";
			killer.walkFrames = new byte[]{0, 1};
			killer.idleFrames = new byte[]{0, 1};
			killer.guardFrames = new byte[]{2};
			killer.punchFrames = new byte[]{3};
			killer.kickFrames = new byte[]{5};
			killer.hitFrames = new byte[]{8};
			killer.defeatFrames = new byte[]{9};
			killer.victoryFrames = new byte[]{10};
			killer.recoveryFrames = new byte[]{1};
			killer.attackTimeline = new byte[]{3, 1, 3, 1, 3, 4, 4, 4, 4, 5, 1, 5, 7, 7, 6, 6, 1};
		  	// Values of 12 move the attacker 12 pixels per position on those frames, three times
		  	// the step the other presets use.
		  	killer.frameFlags = new byte[]{0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 0, 0, 0, 12, 12, 12, 0};

			killer.attackRange = new byte[]{6, 10, 16};
			killer.blockRange = new byte[]{6, 9, 15};

			killer.reachX = new byte[]{-1, -1, -1, 1, 1, 1, 2, -1, -1, -1, -1};
			killer.reachY = new byte[]{-1, -1, -1, 18, 27, 28, 8, -1, -1, -1, -1};
			killer.idleOffset = 30;
			killer.groundY = 55;

			killer.setFrameData((byte)0, 20, 55, 0, 17, 54);
			killer.setFrameData((byte)1, 19, 55, 20, 17, 54);
			killer.setFrameData((byte)2, 32, 55, 39, 19, 54);
			killer.setFrameData((byte)3, 41, 55, 71, 31, 54);
			killer.setFrameData((byte)4, 42, 55, 112, 35, 54);
			killer.setFrameData((byte)5, 31, 55, 154, 30, 54);
			killer.setFrameData((byte)6, 52, 55, 185, 18, 54);
			killer.setFrameData((byte)7, 40, 55, 236, 22, 54);
			killer.setFrameData((byte)8, 32, 55, 275, 15, 54);
			killer.setFrameData((byte)9, 49, 55, 307, 20, 51);
			killer.setFrameData((byte)10, 20, 55, 355, 14, 54);

			killer.weight = 2;
			killer.speed = 2;
			killer.stepSize = 3;
			killer.defense = 1;
			killer.damage = 1;
			killer.introQuotes = new String[]{
				"我是蓝光，是",
				"击爆公司开发",
				"的保安机器人",
				"我会让后悔与",
				"我交战!",

			};
			killer.firstRivalQuotes = new String[]{
				"我会让你知道",
				"你的攻击是毫",
				"无效果的。",
				
			};
			killer.secondRivalQuotes = new String[]{
				"我是人类史上",
				"最强的机器人"
			};
			killer.firstRival = 0;
			killer.secondRival = 2;
		}
		killer.currentFrames = killer.idleFrames;
		killer.resetPosition(facing);
		killer.playFrame(facing);
		return killer;
	}

	/**
	 * Resets stamina to 100, clears the counters and held-key flags, and returns the fighter to
	 * idle at its start spot. With round true it also zeroes meter and hitCount; false keeps them.
	 */
	public final void restart(byte facing, boolean round)
	{
		stamina = 100;
		tickCounter = 0;
		framePosition = 0;
		readyToAttack = true;
		backPressed = false;
		forwardPressed = false;
		if (round)
		{
			meter = 0;
			hitCount = 0;
		}
		tickCounter = 0;
		state = 1;
		currentFrames = idleFrames;
		framePosition = 0;
		playFrame(facing);
		resetPosition(facing);
	}
	/**
	 * Either moves the sprite by step or scrolls the stage. Going left, it moves freely while
	 * drawX is over 9. With drawX from 1 to 9 it moves only if stage.getScrollX() is at least 0 or
	 * the opponent's right edge reaches 128; otherwise stage.shiftScroll gets step * -facing.
	 * Going right applies the mirrored test to the right edge, using 118 and 128.
	 */
	public final void move(byte facing, byte step)
	{
		if (facing == -1 && (getDrawX() > 9 || (getDrawX() <= 9 && getDrawX() > 0 && (stage.getScrollX() >= 0 || opponent.getDrawX() + opponent.getFrameWidth() >= 128))))
		{
			move(-step, 0);
		}
		else if (facing == 1 && (getDrawX() + getFrameWidth() < 118 || (getDrawX() + getFrameWidth() >= 118 && getDrawX() + getFrameWidth() < 128 && (stage.getScrollX() + 182 <= 128 || opponent.getDrawX() <= 0))))
		{
			move(step, 0);
		}
		else
		{
			stage.shiftScroll(step * -facing, this);
		}
	}

	/**
	 * Aggression acts as a percentage threshold in decideAiAction: diffLevel 2 gives (2 + 5) * 10
	 * = 70.
	 */
	public final void setAiControlled(boolean ai, int diffLevel)
	{
		aiControlled = ai;
		aggression = (diffLevel + 5) * 10;
	}

	/**
	 * Pushback after a hit or guard, run once per tick after the five-tick idleTicks wait. While
	 * comboTimer is at most limit, the fighter steps 2 px away from the opponent and comboTimer
	 * grows by 2: limit 20 gives 11 steps, limit 8 gives 5. After that, zero stamina means defeat
	 * and the opponent's onHit; otherwise the fighter walks if a direction is held, else idles.
	 */
	private final void recoil(byte limit)
	{
		if (comboTimer > limit)
		{
			if (stamina <= 0)
			{
				setStateAt((byte) 8, 0);
				opponent.onHit();
			}
			else
			{
				comboTimer = 0;
				if (backPressed || forwardPressed) 
				{
					if (backPressed) 
					{
						facing = -1;
					}
					else 
					{
						facing = 1;
					}
					setStateAt((byte) 2, 0);
				}
				else 
				{
					setStateAt((byte) 1, 0);
				}
			}
		}
		else
		{
			move(facingTowardOpponent(), (byte) 2);
			comboTimer += 2;
		}
	}

	/**
	 * Loops the idle or walk list one frame every eighth call: tickCounter counts 0 to 6, and the
	 * call that finds 7 resets it and advances. On wrap, advanceFrame has set position 0 without
	 * drawing, so playFrame redraws here.
	 */
	private final void waitAndAct()
	{
		if (tickCounter > 6)
		{
			tickCounter = 0;
			if (!advanceWithFacing())
			{
				playFrame(facingTowardOpponent());
			}
		}
		else
		{
			tickCounter++;
		}
	}

	/**
	 * Returns 1 when the opponent's centre x is at or left of this fighter's centre, and -1
	 * otherwise or with no opponent. The value both selects mirroring in playFrame and aims
	 * movement in move.
	 */
	public final byte facingTowardOpponent()
	{
		if (opponent != null)
		{
			return (byte)(opponent.getDrawX() + (opponent.getFrameWidth() >> 1) 
			<= getDrawX() + getFrameWidth() / 2 ? 1 : -1);
		}
		return (byte)-1;
	}

	/**
	 * At the last position this resets to 0 without drawing and returns false, leaving the caller
	 * to choose the next state.
	 */
	private final boolean advanceFrame(byte facing)
	{
		if (framePosition < currentFrames.length - 1) 
		{
			framePosition++;
			playFrame(facing);
			return true;
		}
		framePosition = 0;
		return false;
	}

	public final boolean advanceWithFacing()
	{
		return advanceFrame(facingTowardOpponent());
	}

	// -3/52 is left, -4/54 is right
	public final void releaseKey(int key)
	{
		// Releasing a direction ends walking (state 2) into idle; in every other state only the
		// held flag clears, and that flag later decides whether recovery ends in walking.
		if ((key == -3 || key == -4 || key == 52 || key == 54) 
		&& state == 2)
		{
			setStateAt((byte) 1, 0);
		}
		if (key == -3 || key == 52) 
		{
			backPressed = false;
		}
		else if (key == -4 || key == 54) 
		{
			forwardPressed = false;
		}
	}

	/**
	 * Acts only in idle or walk (states 1 and 2), so presses during attacks, hits or recovery are
	 * dropped; the held-direction flags at the end still update in every state.
	 */
	public final void handleKey(int keycode)
	{
		if (state == 1 || state == 2) 
		{
			switch (keycode)
			{
				// walk left
				case -3:
				case 52:
					facing = -1;
					setStateAt((byte) 2, 0);
					break;
				// walk right
				case -4:
				case 54:
					facing = 1;
					setStateAt((byte) 2, 0);
					break;
				// special moves, 53 is the super move
				case 35:
				case 42:
				case 48:
				case 53:
					// Specials need a meter of at least 30, and key 53 needs 90: with a meter of
					// 60, keys 35, 42 and 48 fire and key 53 does nothing.
					if (meter >= 30 && !(keycode == 53 && meter < 90)) 
					{
						// Fixed at launch, so the special neither flips nor changes its push
						// direction if the fighters cross during it.
						moveDirection = facingTowardOpponent();
						opponent.readyToAttack = false;
						switch (keycode)
						{
							
							case 35:
								attackKind = 3;
								// The start position selects the timeline segment; attackKind
								// selects that segment's end and final-hit position in update.
								setStateAt((byte) 6, attackRange[1] + 1);
								meter -= 30;
							break;
							case 42:
								attackKind = 1;
								setStateAt((byte) 6, 0);
								meter -= 30;
							break;
							case 48:
								attackKind = 2;
								setStateAt((byte) 6, attackRange[0] + 1);
								meter -= 30;
							break;
							case 53:
								attackKind = 4;
								setStateAt((byte) 6, 0);
								meter -= 90;
							break;
						}
						stage.syncState();
						if (keycode != 53)
						{
							// Specials send 8 and the super sends 9, while normal attacks send 4
							// (punch) or 2 (kick).
							stage.sendSyncValue((byte) 8);
						}
						else 
						{
							stage.sendSyncValue((byte) 9);
						}
						// The first hit test runs at once with the start frame; if the super's
						// first test connects, stage.onGameOver() follows.
						if (opponent.tryHit())
						{
							if (keycode == 53) stage.onGameOver();
						}
					}	
				break;
				case 49:
				case 51:
					// Normal attacks test only once, at the press, with the first frame of the
					// punch or kick list; update then just animates them into recovery.
					setStateAt((byte) 4, 0);
					stage.syncState();
					stage.sendSyncValue((byte) 4);
					opponent.tryHit();
				break;
				case 55:
				case 57:
					setStateAt((byte) 5, 0);
					stage.syncState();
					stage.sendSyncValue((byte) 2);
					opponent.tryHit();
				break;
			}
		}
		if (keycode == -3 || keycode == 52) 
		{
			backPressed = true;
		}
		else if (keycode == -4 || keycode == 54) 
		{
			forwardPressed = true;
		}
	}

	/**
	 * 1 draws the strip frame unmirrored; any other value draws it mirrored.
	 */
	private final void playFrame(byte facing)
	{
		if (facing == 1) 
		{
			setFrame(currentFrames[framePosition], false);
		}
		else 
		{
			setFrame(currentFrames[framePosition], true);
		}
	}

	/**
	 * Called on the defender. The attacker's striking point must exist and lie inside this
	 * fighter's frame box, edges included. A guard is walking away from the attacker, or staying
	 * in state 3 while still holding away. It costs damage * 2 / defense stamina (2 * 2 / 2 = 2,
	 * or 4 with defense 1), adds 1 to this meter and 2 to the attacker's unless the attacker is in
	 * a special, and caps meters at 90.
	 */
	public final boolean tryHit()
	{
		int x = opponent.computeReachX();
		int y = opponent.computeReachY();

		if (x == -1 || y == -1)
		{
			return false;
		}
		int left = getDrawX();
		int top = getDrawY();
		int width = getFrameWidth();
		int height = getFrameHeight();
		if (x < left || x > left + width ||
		 y < top || y > top + height)
		{
			return false;
		}
		byte attackerDirection = facingTowardOpponent();
		if (state == 2 && facing == attackerDirection || 
			state == 3 &&((backPressed && attackerDirection == -1) || (forwardPressed && attackerDirection == 1))) 
		{
			comboTimer = 0;
			setStateAt((byte) 3, 0);
			if (stamina - opponent.damage * 2 / defense < 0) 
			{
				stamina = 0;
			}
			else 
			{
				stamina -= opponent.damage * 2 / defense;
			}
			if (meter + 1 > 90) 
			{
				meter = 90;
			}
			else 
			{
				meter++;
			}
			if (opponent.state != 6)
			{
				if (opponent.meter + 2 > 90) 
				{
					opponent.meter = 90;
				}
				else 
				{
					opponent.meter += 2;
				}
			}
			// A type 3 spark marks a guarded hit at the striking point; it stays in projectiles
			// until its animation ends in update.
			Sprite s = new Sprite((byte) 3, x, y);
			projectiles.addElement(s);
			stage.sendHitEvent(this, s);
			return true;
		}
		else if (!(state == 6 || state == 7) || opponent.state == 6)
		{
			// An unguarded hit lands unless this fighter is in a special or already in hitstun
			// (states 6 or 7), though an attacker in a special always connects. It costs damage *
			// 2 (e.g. 4), adds 3 to this meter and 6 to the attacker's, and restarts the idleTicks
			// wait.
			if (opponent.state == 6) 
			{
				opponent.readyToAttack = true;
			}
			comboTimer = 0;
			setStateAt((byte) 7, 0);
			idleTicks = 0;
			if (stamina - opponent.damage * 2 < 0) 
			{
				stamina = 0;
			}
			else 
			{
				stamina -= opponent.damage * 2;
			}
			if (meter + 3 > 90) 
			{
				meter = 90;
			}
			else 
			{
				meter += 3;
			}
			if (opponent.state != 6)
			{
				if (opponent.meter + 6 > 90) 
				{
					opponent.meter = 90;
				}
				else 
				{
					opponent.meter += 6;
				}
			}

			Sprite s = new Sprite((byte) 7, x, y);
			projectiles.addElement(s);
			stage.sendHitEvent(this, s);
			return true;
		}
		else
		{
			// Reached when this fighter is in state 6 or 7 and the attacker is not in a special:
			// the point overlaps, but nothing changes.
			return false;
		}
	}

	/**
	 * A value outside 1 to 10 still sets state but keeps the previous list. newFrame must be a
	 * valid index into the chosen list, because playFrame reads it at once.
	 */
	public final synchronized void setState(byte newState, int newFrame, byte facing)
	{
		tickCounter = 0;
		state = newState;
		switch (newState)
		{
			case 1: currentFrames = idleFrames;
			break;
			case 2: currentFrames = walkFrames;
			break;
			case 3: currentFrames = guardFrames;
			break;
			case 4: currentFrames = punchFrames;
			break;
			case 5: currentFrames = kickFrames;
			break;
			case 6: currentFrames = attackTimeline;
			break;
			case 7: currentFrames = hitFrames;
			break;
			case 8: currentFrames = defeatFrames;
			break;
			case 9: currentFrames = victoryFrames;
			break;
			case 10: currentFrames = recoveryFrames;
			break;
		}
		framePosition = newFrame;
		playFrame(facing);
	}

	/**
	 * Mirrors by the opponent-facing direction, so every state change turns the sprite toward the
	 * opponent.
	 */
	public final void setStateAt(byte newState, int newFrameIndex)
	{
		setState(newState, newFrameIndex, facingTowardOpponent());
	}

	// starting spot on the chosen side of the stage
	public final void resetPosition(byte facing)
	{
		int x;
		if (facing == -1)
		{
			x = 44 - idleOffset;
		}
		else
		{
			x = 84;
		}
		// Example: idleOffset 27 and groundY 47 give the left spot (17, 55); the right spot always
		// uses x 84.
		updatePosition(x, 102 - groundY);
	}

	/**
	 * Sparks draw after the fighter, so they appear over it; the clip is then reset to a 176 by
	 * 208 area shifted by the drawer's offsets.
	 */
	public final void draw(ImageDrawer drawer)
	{
		super.draw(drawer);
		for (byte i = 0; i < projectiles.size(); i++)
		{
			((Sprite) projectiles.elementAt(i)).draw(drawer);
		}
		drawer.setClip(-drawer.offsetX, -drawer.offsetY, 176, 208);
	}

	/**
	 * One tick: the attack, recovery and special pacing all depend on tick counts here, and the
	 * sparks advance even while paused.
	 */
	public final void update()
	{
		if (!paused)
		{
			if (state == 4 || state == 5)
			{
				// Punch and kick advance every fourth tick and enter recovery when the list runs
				// out; with one-frame lists that takes four ticks.
				if (tickCounter > 2)
				{
					tickCounter = 0;
					if (!advanceWithFacing())
					{
						setStateAt((byte) 10, 0);
					}
				}
				else
				{
					tickCounter++;
				}
			}
			else if (state == 10)
			{
				// Recovery lasts 14 ticks, 13 counted plus the one that advances. The one-frame
				// list then ends it: into walking if a direction is held, else idle.
				if (tickCounter > 12)
				{
					tickCounter = 0;
					if (!advanceWithFacing())
					{
						if (backPressed)
						{
							facing = -1;
							setStateAt((byte) 2, 0);
						}
						else if (forwardPressed)
						{
							facing = 1;
							setStateAt((byte) 2, 0);
						}
						else
						{
							setStateAt((byte) 1, 0);
						}
					}
				}
				else
				{
					tickCounter++;
				}
			} 
			else if (state == 1)
			{
				waitAndAct();
			} 
			else if (state == 2)
			{
				// Walking away from the opponent moves 1 px per tick, and tryHit treats it as a
				// guard; walking toward the opponent moves stepSize.
				if (facingTowardOpponent() == facing)
				{
					move(facing, (byte) 1);
				}
				else
				{
					move(facing, stepSize);
				}
				waitAndAct();
			}
			else if (state == 7 && readyToAttack)
			{
				// Hitstun and guard wait 5 ticks before recoil; both stop while readyToAttack is
				// false.
				if (idleTicks < 5)
				{
					idleTicks++;
				}
				else
				{
					recoil((byte) 20);
				}
			}
			else if (state == 3 && readyToAttack)
			{
				if (idleTicks < 5)
				{
					idleTicks++;
				}
				else
				{
					recoil((byte) 8);
				}
			}
			else if (state == 6)
			{
				// Specials advance every third tick, drawn with the direction captured at launch.
				if (waitCounter > 1)
				{
					waitCounter = 0;
					if (advanceFrame(moveDirection))
					{
						byte maxAtk = 0;
						byte minAtk = 0;
						if (attackKind == 1)
						{
							maxAtk = attackRange[0];
							minAtk = blockRange[0];
						}
						else if (attackKind == 2)
						{
							maxAtk = attackRange[1];
							minAtk = blockRange[1];
						}
						else if (attackKind == 3 || attackKind == 4) 
						{
							maxAtk = attackRange[2];
							minAtk = blockRange[2];
						}

						// Beyond the segment end the fighter enters recovery. Before minAtk, every
						// position re-tests the hit, and a miss sends a target in hitstun to
						// recovery. At minAtk the last test runs, a miss sends a stunned or
						// guarding target to recovery, and the target is released. Positions after
						// minAtk test nothing.
						if (framePosition > maxAtk)
						{
							setStateAt((byte) 10, 0);
						}
						else if (frameFlags[framePosition] == 0) 
						{
							if (framePosition == minAtk) 
							{
								if (!opponent.tryHit() && (opponent.state == 7 || opponent.state == 3))
								{
									opponent.setStateAt((byte) 10, 0);
								}
								opponent.readyToAttack = true;
							}
							else if (framePosition < minAtk) 
							{
								if (!opponent.tryHit() && opponent.state == 7)
								{
									opponent.setStateAt((byte)10, 0);
								}
							}
						}
						else
						{
							// A nonzero flag slides the attacker that many pixels toward the
							// target; a connecting hit before minAtk pushes the target the same
							// distance in the same direction.
							move((byte) -moveDirection, frameFlags[framePosition]);
							if (framePosition == minAtk)
							{
								if (!opponent.tryHit() && (opponent.state == 7 || opponent.state == 3)) 
								{
									opponent.setStateAt((byte) 10, 0);
								} 
								opponent.readyToAttack = true;
							}
							else if (framePosition < minAtk)
							{
								if (opponent.tryHit())
								{
									opponent.move((byte)-moveDirection, frameFlags[framePosition]);
								}
								else
								{
									if(opponent.state == 7)
									{
										opponent.setStateAt((byte)10, 0);
									}
								}
							}
						}
					}
					else
					{
						// The timeline ran out before passing maxAtk, so the special ends in idle
						// rather than recovery; every preset's attackRange[2] is the last index,
						// so kinds 3 and 4 end this way.
						setStateAt((byte)1, 0);
					}
				} 
				else 
				{
					waitCounter++;
				}
			}
			if (aiControlled) decideAiAction();
		}
		// Removing at i and stepping i back keeps the next spark from being skipped.
		for (byte i = 0; i < projectiles.size(); i++)
		{
			if (!((Sprite)projectiles.elementAt(i)).advanceFrame()) 
			{
				projectiles.removeElementAt(i);
				i--;
			}
		}
    }

	/**
	 * Each choice compares GameCore.randomInt(100) with a threshold. With aggression 70: the AI
	 * acts only on a roll below 90. Against a special, a roll below 70 walks away to guard, and a
	 * walk is stopped on a roll below 50. Within 45 px, a roll of 50 or more backs away; otherwise
	 * a roll below 70 throws a normal hit, then comes the super at a full meter, then a random
	 * special when meter exceeds 30.
	 */
	private final void decideAiAction()
	{
		// The AI acts only while stage.isFighting() returns true.
		if (!stage.isFighting())
		{
			return;
		}
		if (GameCore.randomInt(100) < 90)
		{
			if (opponent.state == 6)
			{
				if (GameCore.randomInt(100) < aggression)
				{
					if (facingTowardOpponent() == -1)
					{
						handleKey(-3);
					}
					else
					{
						handleKey(-4);
					}
					return;
				}
			}
			if (state == 2)
			{
				if (GameCore.randomInt(100) < 50)
				{
					if (facing == -1)
					{
						releaseKey(-3);
					}
					else
					{
						releaseKey(-4);
					}
					return;
				}
			}
			if (Math.abs(getDrawX() - opponent.getDrawX()) < 45)
			{
				// A recovering opponent, on a roll below aggression, skips the back-away test and
				// goes straight to the attack choices.
				if (opponent.state == 10 && GameCore.randomInt(100) < aggression)
				{
				}
				else if (GameCore.randomInt(100) >= aggression - 20)
				{
					if (facingTowardOpponent() == -1)
					{
						handleKey(-3);
					}
					else
					{
						handleKey(-4);
					}
					return;
				}
				if (GameCore.randomInt(100) < 70)
				{
					if (GameCore.randomInt(100) < 50)
					{
						handleKey(49);
					}
					else
					{
						handleKey(55);
					}
					return;
				}
				if (meter == 90)
				{
					if (GameCore.randomInt(100) < aggression)
					{
						handleKey(53);
						return;
					}
				}
				if (meter > 30 && GameCore.randomInt(100) < aggression - 10)
				{
					switch (GameCore.randomInt(100)%3)	
					{
						case 0:
							handleKey(42);
						break;
						case 1:
							handleKey(48);
						break;
						case 2:
							handleKey(35);
						break;
					}
				}
				else if (GameCore.randomInt(100) < 50)
				{
					handleKey(49);
				}
				else
				{
					handleKey(55);
				}
			}
			else
			{
				// With aggression 70 the threshold is 90 + 7 - 5 = 92, leaving the remaining rolls
				// for a punch or kick.
				if (GameCore.randomInt(100) < 90 + aggression/10 - 5)
				{
					if (GameCore.randomInt(100) < 90)
					{
						// With the opponent on the right (-1), key -4 walks toward it; the else
						// branch below walks away.
						if (facingTowardOpponent() == -1)
						{
							handleKey(-4);
						}
						else
						{
							handleKey(-3);
						}
					}
					else
					{
						if (facingTowardOpponent() == -1)
						{
							handleKey(-3);
						}
						else
						{
							handleKey(-4);
						}
					}
				}
				else
				{
					if (GameCore.randomInt(100) > aggression)
					{
						handleKey(49);
					}
					else
					{
						handleKey(55);
					}
				}
			}
		}
	}

	/**
	 * Striking point x for the current frame: drawX plus the offset, or for a mirrored frame the
	 * offset measured from the right edge. Example: drawX 50, offset 1 and width 41 give 51, or 50
	 * + 41 - 1 = 90 when mirrored.
	 */
	private final int computeReachX()
	{
		if (reachX[currentFrames[framePosition]] == -1) return -1;
		int r = 0;
		int oriX;
		r = oriX = getDrawX();
		r += reachX[currentFrames[framePosition]];
		if (isMirrored()) r += getFrameWidth() - (r - oriX) * 2;
		return r;
	}

	private final int computeReachY()
	{
		// No mirroring is needed vertically: the result is drawY plus the frame's offset, or -1
		// when the frame has no point.
		if (reachY[currentFrames[framePosition]] == -1) return -1;
		return getDrawY() + reachY[currentFrames[framePosition]];
	}

	public final byte getAttackKind()
	{
		// Returns -1 outside a special, so an attackKind left over from an earlier special is not
		// reported.
		if (state == 6)
		{
			return attackKind;
		}
		return -1;
	}

	/**
	 * Called on the other fighter by recoil at zero stamina: it enters the victory state, gains
	 * one hitCount and is reported through stage.
	 */
	public final void onHit()
	{
		setStateAt((byte) 9, 0);
		hitCount++;
		stage.sendPlayerEvent(this);
	}

	/**
	 * Direction captured when a special launches; update draws and pushes with it until the
	 * special ends.
	 */
	public byte moveDirection;

	public byte firstRival;

	/**
	 * Paces the special timeline, separately from tickCounter.
	 */
	private byte waitCounter;

	/**
	 * Spark Sprites created by tryHit on the defender, advanced in update and drawn after the
	 * fighter.
	 */
	public Vector projectiles;

	/**
	 * Pacing counter for the idle, walk, attack and recovery frames; setState resets it, so each
	 * new state starts its wait from zero.
	 */
	private byte tickCounter;

	/**
	 * Counts the 5-tick wait before pushback; only an unguarded hit in tryHit resets it.
	 */
	private byte idleTicks;

	private boolean aiControlled;

	public String name;

	/**
	 * Incremented each time onHit runs; restart with round true clears it.
	 */
	public byte hitCount;

	/**
	 * Stays from 0 to 100: tryHit floors it at 0 and restart sets it to 100.
	 */
	public byte stamina = 100;

	/**
	 * Index into currentFrames, not into the image strip.
	 */
	public int framePosition;

	/**
	 * Capped at 90 by tryHit; a special costs 30 and the super 90.
	 */
	public byte meter;

	private int aggression;

	private byte[] attackRange;

	private byte[] blockRange;

	/**
	 * Pushback progress in recoil, growing by 2 per tick and reset by each hit or guard.
	 */
	private byte comboTimer;

	public byte speed;

	/**
	 * Pixels per tick when walking toward the opponent.
	 */
	public byte stepSize;

	public byte weight;

	/**
	 * Divisor for guarded damage; the presets use 1 or 2.
	 */
	public byte defense;

	public byte secondRival;

	public String[] secondRivalQuotes;

	public String[] introQuotes;

	public String[] firstRivalQuotes;

	/**
	 * Stamina this fighter takes from a hit target: damage * 2 unguarded, or damage * 2 / the
	 * defender's defense when guarded.
	 */
	public byte damage;

	/**
	 * 1, 2 or 3 for the specials of keys 42, 48 and 35, and 4 for the super; update uses it to
	 * pick the segment bounds.
	 */
	public byte attackKind;

	/**
	 * The other fighter: attacks call its tryHit, and specials clear its readyToAttack.
	 */
	public Fighter opponent;

	public GameCanvas2 stage;

	/**
	 * Stops the state logic and the AI in update, while the sparks keep animating.
	 */
	public boolean paused;

}
