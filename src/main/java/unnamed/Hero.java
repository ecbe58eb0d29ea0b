/*
 * Runs the player's own character on the client. It reads the character's state and skill list
 * from server packets. Each frame it turns key presses and touches into movement, attacks, skill
 * casts and item uses, sends the matching commands to the server, and draws the bottom shortcut
 * bar with its cooldown sweeps. A table of three tabs by eight slots (slotTable) is shared by
 * drawing, input and cooldown code, and slotReadyTimes holds each slot's ready time at the same
 * tab and slot index. tick runs a state machine: states 0, 2 and 4 take input, states 11 and 12
 * wait out a timed action, and state 100 waits out a cast's charge before executeSkill fires. Team
 * mode adds automatic skill rotation and potion use from the thresholds in hpConfig and mpConfig.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Unit {
	
	/**
	 * Written, with mapRow and after pendingCellX/Y, into the path request that sendCommand builds
	 * for command 50331657.
	 */
	public short mapCol;
	public short mapRow;
	/**
	 * Advanced by 2 every tick and wrapped back to -8 once it passes 8, so it cycles through the
	 * nine values -8, -6, ..., 8.
	 */
	private byte bobPhase = -8;
	/**
	 * Toggles between 0 and 1 on every tick.
	 */
	private byte blinkFrame = 0;
	
	/**
	 * Filled by loadSkills in packet order. indexOfSkill positions in this array also index
	 * skillReadyTimes.
	 */
	public Skill[] skills;
	/**
	 * Absolute ready time per skill, parallel to skills. It is reallocated to zeros in loadSkills,
	 * so every skill starts ready, and reset nulls it.
	 */
	public long[] skillReadyTimes;
	/**
	 * Absolute time at which each [tab][slot] shortcut can fire again. The constructor seeds each
	 * entry with 1000, so every slot is ready once the clock passes that value.
	 */
	public long[][] slotReadyTimes = new long[3][8];
	/**
	 * Ready time of defaultSkillName only. applySkillCooldown sets it and isSkillReady reads it.
	 */
	public long cooldownEnd;
	
	/**
	 * Shared recovery in milliseconds after any skill whose category is not 2. startCooldown and
	 * applySkillCooldown set busyUntil to now plus this value.
	 */
	public short actionDelay = 1000;
	/**
	 * While busyUntil is in the future, skills of categories other than 2 are blocked, and drawHud
	 * shows this shorter delay on their slots instead of the skill's own cooldown.
	 */
	public long busyUntil;
	// Slot entries are colon separated: type, name, icon, item key, cooldown group (or "x" when the skill is gone), cooldown seconds
	public String[][] slotTable = {
			{
				"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", 
				"-1:-1:-1:-1", "-1:-1:-1:-1"
			},
			{
				"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
				"-1:-1:-1:-1", "-1:-1:-1:-1"
			},
			{
				"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
				"-1:-1:-1:-1", "-1:-1:-1:-1"
			}
	};
	
	/**
	 * Four party slots, where null marks a free slot. addTeamMember fills the first free one and
	 * removeTeamMember empties by id.
	 */
	public BuildingNode[] teamMembers;
	/**
	 * Drawn by drawProgressBar as progress out of progressMax. A progressMax of 0 is turned into 1
	 * with progress 0 before dividing.
	 */
	public int progress;
	public int progressMax;
	
	/**
	 * Cell last reported to the server. tick reports only when the cell differs from this pair and
	 * at least 1000 ms have passed since the last report.
	 */
	private short lastSentCellY;
	private short lastSentCellX;
	/**
	 * Offset chosen by the last stepDirection call, kept so the step can be undone if it leaves
	 * the map.
	 */
	private int stepDx;
	private int stepDy;
	
	/**
	 * Rows are directions 0 up, 1 down, 2 left and 3 right. Each row lists the straight unit step
	 * first, then its two diagonals, and stepDirection tries them in that order, scaling them by
	 * stepOffsets.
	 */
	public static byte[][][] directionOffsets = {
			{{0, -1}, {-1, -1}, {1, -1}},
			{{0, 1}, {-1, 1}, {1, 1}},
			{{-1, 0}, {-1, -1}, {-1, 1}},
			{{1, 0}, {1, -1}, {1, 1}}
	};
	
	/**
	 * Earliest time at which the basic plan-1 interaction in approachOrAttack may be sent again.
	 * It is set to now plus speedScale.
	 */
	private long nextUseTime;
	/**
	 * findPressedKey subtracts 10 from these codes, and the result is used as the direction index
	 * into directionOffsets and setDirection. handleKeys adds the 10 back to test whether that key
	 * is still held.
	 */
	public final byte[] directionKeys = new byte[]{GameScreen.ACTION_UP, GameScreen.ACTION_DOWN, GameScreen.ACTION_LEFT, GameScreen.ACTION_RIGHT};
	/**
	 * findPressedKey subtracts 1 from these codes, and the result is used as the slot index 0 to 7
	 * of the active tab.
	 */
	public final byte[] actionKeys;
	/**
	 * Tab 0 to 2 of slotTable that is shown and used. The panel animation in drawHud advances it
	 * and wraps it from 2 back to 0.
	 */
	public byte activeTab;
	public byte selectedSlot;
	private byte pressedKey;
	public int[] stats;
	/**
	 * Id written by the pick-up command 100663320. interactWithTarget sets it just before sending.
	 */
	public long pendingTargetId;
	public byte pendingCommand = -1;
	/**
	 * Comma-separated pair read when actionType 4 finishes: the first field selects command
	 * 100663297 when it is non-empty, and the second is the item name. useSlot stores ",itemName",
	 * so the item branch is taken.
	 */
	public String pendingArgs;
	public short baseSpeed;
	public short speedBonus;
	/**
	 * Milliseconds between basic interactions. read recomputes it as baseSpeed * 1000 /
	 * (speedBonus + 1000): baseSpeed 3000 with speedBonus 500 gives 3000000 / 1500 = 2000.
	 */
	public short speedScale;
	public int actionDuration;
	/**
	 * Times the actionType 2 command is still to be sent. Each completion decrements it and
	 * restarts the timer while it stays above 0.
	 */
	public byte repeatsLeft;
	public String pendingText;
	public long actionStart;
	/**
	 * Kind and target flag of the skill being cast. While in state 100, tick rechecks them with
	 * canUseSlot and cancels the cast once they no longer fit the focus.
	 */
	public byte targetType;
	public byte targetFlag;
	public long lastTimer;
	/**
	 * While set and a focus other than the hero exists, tick calls approachOrAttack again each
	 * frame, which keeps attacks going. Most manual moves and menu interactions clear it.
	 */
	public boolean moveQueued;
	public boolean approachPending;
	/**
	 * Tab and slot of a cast started from a shortcut. -1 and -1 mean the cast uses the default
	 * skill. sendCommand clears them when it sends command 117440513.
	 */
	public byte savedTab;
	public byte savedSlot;
	private long lastSyncTime;
	/**
	 * Range passed to ActorManager.isInRange by isTargetInRange. read replaces it from the server.
	 */
	public byte interactRange;
	/**
	 * Radius in anchor units used by isTargetNear, compared as squared distance: 40 means dx*dx +
	 * dy*dy must be below 1600.
	 */
	public static byte detectRange = 40;
	/**
	 * Selects what state 12 does on completion: 0 for a gather started by interactWithTarget, 1
	 * for startCharging, 2 to repeat pendingText, 3 and 4 for the item use queued by useSlot. -1
	 * means none.
	 */
	public byte actionType;
	public boolean isLocked;
	/**
	 * Set when the path request is sent and cleared when addWaypoint receives a point.
	 */
	public boolean pathDirty;
	/**
	 * One-shot flag: the next input-state tick faces the focus, may interact with it, and then
	 * clears the flag.
	 */
	public boolean followPending;
	public boolean movementLocked;
	public boolean interactBlocked;
	public boolean restricted;
	/**
	 * Index 0 to 2 into the mode names that describeTeam substitutes for $mode.
	 */
	public byte mode;
	public String defaultSkillName;
	public short retryDelay;
	/**
	 * While the clock is before retryAt, pathWaiting stays set. Each attack or cast pushes it
	 * retryDelay ms ahead, and tick clears pathWaiting once it passes.
	 */
	public long retryAt;
	/**
	 * While set, a direction key does not deselect the current focus, so walking does not drop the
	 * target of a recent attack.
	 */
	public boolean pathWaiting;
	public boolean teamMode;
	/**
	 * Tried in order by approachOrAttack in team mode. Each name has its own ready time at the
	 * same index of teamSkillTimes.
	 */
	public String[] teamSkillNames;
	public String currentSkillName;
	public String partnerSkillName;
	/**
	 * Eleven settings of which this class reads [0] high percent, [2] heal skill name, [3] middle
	 * percent, [5] middle-band item, [6] its seconds, [7] low percent, [9] low-band item and [10]
	 * its seconds. mpConfig uses the same layout but [0] and [2] are not read.
	 */
	public String[] hpConfig;
	public String[] mpConfig;
	/**
	 * Entries 1, 3, 4 and 6 are written by sendCommand when command 738197504 switches team mode
	 * on.
	 */
	public String[] extraSettings;
	public long hpSkillReady;
	public long partnerCooldown;
	/**
	 * Ready times of the four configured potions, in the order hpConfig[5], hpConfig[9],
	 * mpConfig[5], mpConfig[9], as used by setCooldownFor and isTeamSlotReady.
	 */
	public long[] teamItemReady;
	/**
	 * Index 0 throttles the middle-band item and index 1 the low-band item in the team-mode block
	 * of tick.
	 */
	public long[] hpItemTimes;
	public long[] mpItemTimes;
	public long[] teamSkillTimes;
	/**
	 * While set, handleKeys keeps walking in lastPressedKey's direction without a key held.
	 * Shortcut 66 toggles it, and clearAutoFlag turns it off.
	 */
	public boolean autoMode;
	public byte rotateIndex;
	/**
	 * Height in pixels of the visible shortcut panel. 28 is fully shown, and drawHud slides it to
	 * 0 and back when panelOpen is set.
	 */
	public int panelOffset;
	public boolean panelOpen;
	public boolean panelExpanding;
	public byte lastPressedKey;
	public short pendingCellX;
	public short pendingCellY;
	public boolean arrived;
	public boolean moving;
	public int cellTile;
	// per race (look sprite set 0, 1), per look slot: the equip variant of each choice (see ResourceTables.drawFrameSet);
	// the rows are empty, so the look digits are taken as the variants
	public short[][][] mapTable = new short[2][0][];
	// the places a transport offers: names, maps, and what it says of each
	public boolean hasDestinations;
	public String[] destinationNames = new String[3];
	public String[] destinationMaps = new String[3];
	public String[] destinationInfo = new String[3];
	
	static {
		String[] defaultHpConfig = {"70", "", "", "50", "", "", "20", "30", "", "", "20"};
		String[] defaultMpConfig = {"70", "", "", "50", "", "", "20", "30", "", "", "20"};
		String[] defaultSettings = {GameUtil.strings[120], "0", GameUtil.strings[120], "0", "", GameUtil.strings[121], "0"};
	}

	/**
	 * Sets the defaults the other methods depend on. team 100 is the value the skill code compares
	 * against to skip effects on such targets. speedScale of 3000 ms paces basic interactions
	 * until read supplies speeds, and -1 for savedTab and savedSlot means the default skill. The
	 * ready times of 1000 make every slot usable from the start.
	 */
	public Hero() {
		team = 100;
		stats = new int[6];
		speedScale = 3000;
		lastTimer = -1;
		savedTab = -1;
		savedSlot = -1;
		lastSyncTime = 0L;
		interactRange = 40;
		actionType = -1;
		retryDelay = 6000;
		teamSkillNames = new String[3];
		hpConfig = new String[]{ "", "", "", "", "", "", "", "", "", "", "" };
		mpConfig = new String[]{ "", "", "", "", "", "", "", "", "", "", "" };
		extraSettings = new String[]{ "", "", "", "", "", "", "" };
		teamItemReady = new long[4];
		hpItemTimes = new long[2];
		mpItemTimes = new long[2];
		teamSkillTimes = new long[3];
		panelOffset = 28;
		lastPressedKey = 0;
		actionKeys = new byte[]{GameScreen.KEY_1, GameScreen.KEY_2, GameScreen.KEY_3, GameScreen.KEY_4,
				GameScreen.KEY_5, GameScreen.KEY_6, GameScreen.KEY_7, GameScreen.KEY_8};
		teamMembers = new BuildingNode[4];
		for (int i = 0; i < slotReadyTimes.length; i++) {
		    for (int j = 0; j < 8; j++) {
			slotReadyTimes[i][j] = 1000L;
		    }
		}
	}

	
	
	/**
	 * Reads the hero's state packet; the field order must match the server's layout exactly, and
	 * the two unread bytes are skipped to keep it aligned. A state of 1 is stored directly without
	 * setState. The hero is registered with ActorManager, facing direction 1, only if no actor
	 * with its id exists yet, so repeated packets update it in place.
	 */
	public final void read(DataReader statePacket) {
		try {
			mirrored = false;
			leader = null;
			applyPalette(statePacket.readString());
			lastSyncTime = GameScreen.now;
			progress = statePacket.readInt();
			progressMax = statePacket.readInt();
			id = statePacket.readLong();
			side = statePacket.readByte();
			statePacket.readByte();
			career = statePacket.readByte();
			statePacket.readByte();
			level = statePacket.readShort();
			userName = statePacket.readString();
			super.hp = statePacket.readInt();
			mana = statePacket.readInt();
			super.maxHp = statePacket.readInt();
			super.maxMana = statePacket.readInt();
			state = statePacket.readByte();
			if (state != 1) {
				setState(state);
			}
			super.stepOffsets[0] = statePacket.readByte();
			// The second step size is half the first, for example 6 gives 3. stepDirection falls
			// back to it for the vertical part of a step when the full step is blocked.
			super.stepOffsets[1] = (byte) (super.stepOffsets[0] >> 1);
			interactRange = statePacket.readByte();
			baseSpeed = statePacket.readShort();
			speedBonus = statePacket.readShort();
			// A zero or negative base speed leaves speedScale at its previous value.
			if (baseSpeed > 0) {
				speedScale = (short) (baseSpeed * 1000 / (speedBonus + 1000));
			}
			isHidden = statePacket.readBoolean();
			super.title = null;
			// Also pauses the UI and drops the selection flag, because resetTeam does both besides
			// clearing the party.
			resetTeam();
			heightOffset = (short) (GameCanvas.sharedPainter.getFrameHeight(spriteSet, -1) - 5);
			GameCanvas.loadServerData(id);
			if (ActorManager.findById(id) == null) {
				setAction((byte) 0);
				setDirection((byte) 1);
				ActorManager.add(this);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Reads count skills, then count long delays in the same order, from one buffer. A positive
	 * delay is treated as remaining milliseconds, and each shortcut slot naming that skill becomes
	 * ready at the current system time plus the delay. For example, a delay of 4000 blocks the
	 * slot for 4 s. skillReadyTimes is then replaced by zeros, so only the slot timers carry the
	 * delays.
	 */
	public final void loadSkills(byte count, byte[] skillData) {
		try {
			DataReader reader = new DataReader(skillData);
			skills = new Skill[count];
			byte b = 0;
			int length = skills.length;
			for (b = 0; b < length; b++) {
				skills[b] = new Skill();
				skills[b].read(reader);
			}
			long[] delays = new long[skills.length];
			length = skills.length;
			for (b = 0; b < length; b++) {
				delays[b] = reader.readLong();
			}
			for (byte i = 0; i < 3; i++) {
				length = slotReadyTimes[i].length;
				for (byte j = 0; j < length; j++) {
					Skill skill;
					if ((skill = slotSkill(i, j)) != null) {
						int skillIndex;
						// The index is valid here because slotSkill already found the skill by the
						// same name.
						if (delays[skillIndex = indexOfSkill(skill.name)] > 0L) {
							slotReadyTimes[i][j] = System.currentTimeMillis() + delays[skillIndex];
						}
					}
				}
			}
			reader.finish();
			skillReadyTimes = null;
			skillReadyTimes = new long[skills.length];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Linear search by exact name that returns the first match. It returns null for a null name,
	 * when no skills are loaded, or when the name is absent.
	 */
	public final Skill findSkill(String skillName) {
		if (skillName == null) {
			return null;
		}
		byte i;
		if (skills != null) {
			for (i = 0; i < skills.length; i++) {
				if (skills[i].name.equals(skillName)) {
					return skills[i];
				}
			}
			return null;
		}
		return null;
	}
	
	
	
	private Skill slotSkill(byte row, byte col) {
		// Field 1 of a slot entry is the skill name.
		return findSkill(Painter.slotPart(slotTable[row][col], 1));
	}
	
	
	
	/**
	 * Returns the position in skills, which also indexes skillReadyTimes, or -1 when the name is
	 * absent or no skills are loaded.
	 */
	public final int indexOfSkill(String skillName) {
		byte i;
		if (skills != null) {
			for (i = 0; i < skills.length; i++) {
				if (skills[i].name.equals(skillName)) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}
	
	
	
	public final void draw(Graphics g) {
		super.draw(g);
	}
	
	
	
	/**
	 * Only during state 11 or 12 does it draw a bar of elapsed time over actionDuration. The bar
	 * sits two text lines plus spacing above the 28-pixel bottom strip.
	 */
	public final void drawActionProgress(Graphics g) {
		if (state == 11 || state == 12) {
			int barWidth = (GameScreen.lineHeight + 4) * 2;
			GameCanvas.drawProgressBar(g, GameScreen.screenHeight - barWidth - 28 - 5 - 26, (int) (GameScreen.now - actionStart), actionDuration, "");
		}
	}
	
	
	
	/**
	 * Draws the progress bar along the top edge of the bottom strip, between leftPad and rightPad,
	 * as layered one-pixel lines with end caps and five tick marks at even fifths.
	 */
	private void drawProgressBar(Graphics g, int leftPad, int rightPad) {
		g.setColor(0);
		g.fillRect(0, GameScreen.screenHeight - 28 - 5, GameScreen.screenWidth, 5);
		g.setColor(5329230);
		g.fillRect(leftPad + 3, GameScreen.screenHeight - 28 - 5, GameScreen.screenWidth - leftPad - rightPad - 7, 1);
		g.setColor(7369069);
		g.fillRect(leftPad + Painter.barCap.image.getWidth(), GameScreen.screenHeight - 28 - 4, GameScreen.screenWidth
				- (Painter.barCap.image.getWidth() + leftPad) - rightPad - Painter.barCap.image.getWidth(),
				1);
		g.setColor(4602164);
		g.fillRect(leftPad, GameScreen.screenHeight - 28 - 3, GameScreen.screenWidth - leftPad - rightPad - 5, 1);
		g.fillRect(leftPad, GameScreen.screenHeight - 28, GameScreen.screenWidth - leftPad - rightPad, 1);
		Painter.barCap.paintAt(g, leftPad, GameScreen.screenHeight - 28 - 5, 0, 0);
		Painter.barCap.paintAt(g, GameScreen.screenWidth - Painter.barCap.image.getWidth() - rightPad, GameScreen.screenHeight - 28 - 5,
				0, Painter.barCapTransform);
		if (progressMax == 0) {
			progressMax = 1;
			progress = 0;
		}
		// The full inner width is used once progress reaches progressMax. Otherwise the fill
		// scales: an inner width of 100 with progress 30 of 120 gives 3000 / 120 = 25 pixels. The
		// product is taken in long, so large progress values do not overflow int.
		long progressWidth = GameScreen.screenWidth - leftPad - rightPad - 7;
		if (progress < progressMax) {
			progressWidth = progress * progressWidth / progressMax;
		}
		g.setColor(14041952);
		g.fillRect(leftPad + 5, GameScreen.screenHeight - 28 - 2, (int) progressWidth, 1);
		g.setColor(11867197);
		g.fillRect(leftPad + 5, GameScreen.screenHeight - 28 - 1, (int) progressWidth, 1);
		g.setColor(13290186);
		for (int tick = 0; tick < 5; tick++) {
			int tickX = leftPad + (GameScreen.screenWidth - leftPad - rightPad) / 5 * tick;
			g.fillRect(tickX, GameScreen.screenHeight - 28 - 2, 1, 2);
			g.fillRect(tickX - 1, GameScreen.screenHeight - 28 - 3, 3, 1);
			g.fillRect(tickX - 1, GameScreen.screenHeight - 28, 3, 1);
		}
	}



	/**
	 * Draws the icon strip above the shortcut bar, then the shortcut bar itself with icons, item
	 * counts, cross marks and cooldown sweeps, and finally the progress bar and soft keys. It also
	 * advances the panel animation, so it must be called once per frame.
	 */
	public final void drawHud(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// Tab switching slides the panel out and back. panelOffset goes 28, 14, 0 while closing,
		// the tab advances at 0, then it goes 14, 28 and the animation stops.
		if (panelOpen) {
			if (panelExpanding) {
				panelOffset = (byte) (panelOffset + 14);
				if (panelOffset >= 28) {
					panelOpen = false;
					panelExpanding = false;
				}
			} else {
				panelOffset = (byte) (panelOffset - 14);
			}
			if (panelOffset == 0) {
				panelExpanding = true;
				activeTab++;
				if (activeTab > 2) {
					activeTab = 0;
				}
			}
		}
		Painter.hudBar[0].paintAt(g, GameScreen.screenWidth - 1 - 3 * Painter.hudIconB.image.getWidth() - 6
				- Painter.hudIconA.image.getWidth() - 20,
				GameScreen.screenHeight - 28 - 2 - Painter.hudBar[0].image.getHeight(), 0, 0);
		int segmentCount = GameScreen.screenWidth - 1 - 3 * Painter.hudIconB.image.getWidth() - 6
				- Painter.hudIconA.image.getWidth() - 10 - Painter.hudBar[0].image.getWidth()
				/ Painter.hudBar[1].image.getWidth() + 1;
		for (int segment = 0; segment < segmentCount; segment++) {
			Painter.hudBar[1].paintAt(g,
					GameScreen.screenWidth - 1 - 3 * Painter.hudIconB.image.getWidth() - 6
							- Painter.hudIconA.image.getWidth() - 20 + Painter.hudBar[0].image.getWidth()
							+ segment * Painter.hudBar[1].image.getWidth(),
					GameScreen.screenHeight - 28 - 2 - Painter.hudBar[0].image.getHeight(), 0, 0);
		}
		g.setColor(0);
		g.fillRoundRect(GameScreen.screenWidth - 1 - 3 * Painter.hudIconB.image.getWidth() - 6
				- Painter.hudIconA.image.getWidth() - 20 + 2,
				GameScreen.screenHeight - 28 - 2 - Painter.hudBar[0].image.getHeight() + 2, 100,
				Painter.hudBar[0].image.getHeight() - 4, 0, 0);
		PacketHandler.getCanvas().renderWithFocus(g, false);
		for (int icon = 0; icon < 3; icon++) {
			Painter.hudIconB.paintAt(g, GameScreen.screenWidth - 1 - (icon + 1) * Painter.hudIconB.image.getWidth()
					- icon * 3, GameScreen.screenHeight - 28 - 5 - Painter.hudIconB.image.getHeight(), 0, 0);
		}
		Painter.hudIconA.paintAt(g, GameScreen.screenWidth - 1 - Painter.hudIconB.image.getWidth(), GameScreen.screenHeight - 28 - 5
				- Painter.hudIconA.image.getHeight(), 0, 0);
		Painter.hudIconC.paintAt(g, GameScreen.screenWidth - 1 - 2 * Painter.hudIconB.image.getWidth() - 3, GameScreen.screenHeight
				- 28 - 5 - Painter.hudIconA.image.getHeight(), 0, 0);
		Painter.hudIconD.paintAt(g, GameScreen.screenWidth - 1 - 3 * Painter.hudIconB.image.getWidth() - 6, GameScreen.screenHeight
				- 28 - 5 - Painter.hudIconA.image.getHeight(), 0, 0);
		g.setColor(0);
		g.fillRect(0, GameScreen.screenHeight - 28, GameScreen.screenWidth, 28);
		// Eight slots share the width left after 40 pixels: a screen width of 240 gives 25 pixels
		// per slot.
		int slotSpacing = (GameScreen.screenWidth - 40) / 8;
		int barX = Painter.softKeyLeft.image.getWidth() + 2;
		byte iconX = 0;
		byte iconY = 0;
		// With panelOffset at 28 the slot row starts 24 pixels above the bottom. As the offset
		// shrinks the row moves down out of view.
		int barY = GameScreen.screenHeight - panelOffset + 4;
		g.setColor(2434341);
		g.drawRoundRect(barX - 5, barY - 4, 8 * slotSpacing + 6, panelOffset - 1, 8, 8);
		g.setColor(7237230);
		g.drawRoundRect(barX - 4, barY - 3, 8 * slotSpacing + 6 - 2, panelOffset - 3, 6, 6);
		g.setColor(1184019);
		g.drawRoundRect(barX - 3, barY - 2, 8 * slotSpacing + 6 - 4, panelOffset - 5, 4, 4);
		g.drawRoundRect(barX - 2, barY - 1, 8 * slotSpacing + 6 - 6, panelOffset - 7, 4, 4);
		int slotTotal = slotTable[0].length;
		for (int slot = 0; slot < slotTotal; slot++) {
			int slotX = barX + slot * slotSpacing;
			g.setColor(0);
			g.fillRect(slotX + 1, barY + 1, 18, 18);
			g.setColor(5987157);
			g.drawRect(slotX, barY, 19, 19);
			g.setColor(4144953);
			g.drawRect(slotX + 2, barY + 2, 15, 15);
			String value;
			String type = Painter.slotPart(value = slotTable[activeTab][slot], 0);
			String name = Painter.slotPart(value, 1);
			String iconPart = Painter.slotPart(value, 2);
			String itemKey = Painter.slotPart(value, 3);
			String invalid = Painter.slotPart(value, 4);
			String secondsPart = Painter.slotPart(value, 5);
			// Type "-1" is an empty slot and draws nothing but its frame.
			if (!type.equals("-1")) {
				if (type.equals("0")) {
					Skill skill;
					if ((skill = findSkill(name)) != null) {
						// The shift binds after the subtraction, so the icon is centered in a
						// 20-pixel cell: an icon 16 wide gets (20 - 16) >> 1 = 2 pixels of margin.
						iconX = iconY = (byte) (20 - Painter.iconWidth(skill.iconId) >> 1);
						GameCanvas.sharedPainter.drawIcon(g, skill.iconId, slotX + iconX, barY + iconY, 0);
					} else {
						slotTable[activeTab][slot] = "-1:-1:-1:-1";
						PacketHandler.getCanvas().refreshShortcuts();
					}
				} else if (type.equals("1")) {
					short iconId = Short.parseShort(iconPart);
					Skill skill;
					if ((skill = findSkill(name)) == null) {
						// A type-1 slot whose skill is missing keeps its entry but gains ":x"
						// once. That sets field 4 to "x", which draws the red cross below.
						if (!slotTable[activeTab][slot].endsWith(":x")) {
							StringBuffer marked = new StringBuffer();
							String[] tabSlots = slotTable[activeTab];
							tabSlots[slot] = marked.append(tabSlots[slot]).append(":x").toString();
						}
					} else {
						iconX = iconY = (byte) (20 - Painter.iconWidth(skill.iconId) >> 1);
						GameCanvas.sharedPainter.drawIcon(g, iconId, slotX + iconX, barY + iconY, 0);
					}
				} else if (type.equals("2")) {
					// For type 2 the name field is a shortcut number from 50, so keyMap is indexed
					// from 0, and column 1 gives the icon.
					int iconId = Integer.parseInt(GameUtil.keyMap[Short.parseShort(name) - 50][1]);
					iconX = iconY = (byte) (20 - Painter.iconWidth(iconId) >> 1);
					GameCanvas.sharedPainter.drawIcon(g, iconId, slotX + iconX, barY + iconY, 0);
				} else if (type.equals("3")) {
					short iconId = Short.parseShort(iconPart);
					iconX = iconY = (byte) (20 - Painter.iconWidth(iconId) >> 1);
					GameCanvas.sharedPainter.drawIcon(g, iconId, slotX + iconX, barY + iconY, 0);
				}
				if (!type.equals("3") && invalid.equals("x")) {
					int oldColor = g.getColor();
					g.setColor(16711680);
					g.drawLine(slotX, barY, slotX + 20, barY + 20);
					g.drawLine(slotX + 1, barY, slotX + 20, barY + 20);
					g.drawLine(slotX, barY + 20, slotX + 20, barY);
					g.drawLine(slotX + 1, barY + 20, slotX + 20, barY);
					g.setColor(oldColor);
				}
			}
			long cooldownMs = 0L;
			boolean usesActionDelay = false;
			// Skill slots show the shared recovery when it is active for a skill whose category is
			// not 2. Otherwise they show the skill's own delay in seconds, converted to
			// milliseconds.
			if (type.equals("0")) {
				Skill skill;
				if ((skill = findSkill(name)) != null) {
					if (skill.category != 2 && busyUntil > GameScreen.now) {
						cooldownMs = actionDelay;
						usesActionDelay = true;
					} else {
						cooldownMs = skill.delay * 1000;
					}
				}
			} else if (type.equals("1")) {
				Skill skill;
				if ((skill = findSkill(name)) != null) {
					if (skill.category != 2 && busyUntil > GameScreen.now) {
						cooldownMs = actionDelay;
						usesActionDelay = true;
					} else {
						cooldownMs = skill.delay * 1000;
					}
				}
			} else if (type.equals("3")) {
				// Item slots take their cooldown seconds from field 5, where an empty field means
				// no sweep.
				if (secondsPart.equals("")) {
					cooldownMs = 0L;
				} else {
					cooldownMs = Short.parseShort(secondsPart) * 1000;
				}
				String countText = null;
				boolean hasBagItem = false;
				// The count comes from the bag row whose column 1 matches the slot name. When no
				// row matches, it comes from the row whose column 2 matches the item key, and
				// column 0 holds the count. With no match the count is 0.
				for (int row = 0; row < BagManager.bagRows.length; row++) {
					if (BagManager.bagRows[row] != null) {
						String bagName = BagManager.bagRows[row][1].toString();
						if (name.equals(bagName) && name.equals(bagName)) {
							countText = BagManager.bagRows[row][0].toString();
							hasBagItem = true;
							break;
						}
					}
				}
				if (!hasBagItem) {
					for (int row = 0; row < BagManager.bagRows.length; row++) {
						if (BagManager.bagRows[row] != null
								&& itemKey.equals(BagManager.bagRows[row][2].toString())) {
							countText = BagManager.bagRows[row][0].toString();
							break;
						}
					}
				}
				int quantity;
				if (countText == null) {
					quantity = 0;
				} else {
					quantity = Integer.parseInt(countText);
				}
				// Counts above 9 draw a tens digit 5 pixels left of the units digit: 23 draws 2
				// then 3.
				if (quantity > 9) {
					int tens = quantity / 10;
					quantity %= 10;
					GameCanvas.sharedPainter.drawIcon(g, Painter.DIGIT_ICON + tens, slotX + iconX + 20 - 5 - 5, barY + iconY
							+ 20 - 10, 0);
				}
				GameCanvas.sharedPainter.drawIcon(g, Painter.DIGIT_ICON + quantity, slotX + iconX + 20 - 5, barY + iconY + 20 - 10,
						0);
			}
			// arcStep is milliseconds per degree of sweep. A 3000 ms cooldown gives 8, and 1500 ms
			// remaining then draws 1500 / 8 = 187 degrees. Any remaining time short of 12 degrees
			// is drawn as 12 so it stays visible. Totals under 360 ms give a step of 0 and no
			// sweep.
			int arcStep = (int) (cooldownMs / 360L);
			long cooldownRemaining = 0L;
			if (usesActionDelay) {
				cooldownRemaining = busyUntil - GameScreen.now;
			} else if (!type.equals("2") || Short.parseShort(name) != 56) {
				cooldownRemaining = slotReadyTimes[activeTab][slot] - GameScreen.now;
			}
			int sweep;
			if (cooldownRemaining > 0L && arcStep != 0) {
				if ((sweep = (int) (cooldownRemaining / arcStep)) <= 12 && cooldownRemaining > 0L) {
					sweep = 12;
				}
			} else {
				sweep = 0;
			}
			if (sweep > 0) {
				int oldColor = g.getColor();
				g.setColor(4692467);
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int oldClipW = g.getClipWidth();
				int oldClipH = g.getClipHeight();
				// The clip keeps the 24-pixel arc inside the slot's inner square. The previous
				// clip is restored afterwards.
				g.setClip(slotX + 1, barY + 1, 19, 19);
				g.fillArc(slotX - 2, barY - 2, 24, 24, 0, sweep);
				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
				g.setColor(oldColor);
			}
		}
		int rightPad = GameScreen.screenWidth - barX - 8 * slotSpacing;
		Painter.drawBorder(g, barX - 4, barY, slotSpacing);
		drawProgressBar(g, barX - 1, rightPad);
		Painter.softKeyLeft.paintAt(g, 0, GameScreen.screenHeight - Painter.softKeyLeft.image.getHeight() - 1, 0, 0);
		Painter.softKeyRight.paintAt(g, GameScreen.screenWidth - Painter.softKeyRight.image.getWidth(), GameScreen.screenHeight
				- Painter.softKeyRight.image.getHeight() - 1, 0, 0);
	}



	/**
	 * Draws up to four party names at x 10, 40 pixels apart from y 78. Names longer than two
	 * characters are cut to two plus "..", and head info is drawn at the same position.
	 */
	public final void drawTeamNames(Graphics g) {
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				g.setColor(2045931);
				String shownName = teamMembers[i].userName;
				if (teamMembers[i].userName.length() > 2) {
					shownName = new StringBuffer()
							.append(teamMembers[i].userName.substring(0, 2)).append("..")
							.toString();
				}
				g.drawString(shownName, 10, 58 + i * 40 + 20, Graphics.BOTTOM | Graphics.LEFT);
				PacketHandler.getCanvas().drawHeadInfo(g, teamMembers[i], 10, 58 + i * 40 + 20, 20);
			}
		}
	}
	
	
	
	/**
	 * Places the player in the first free party slot and marks it alive. When all four are taken,
	 * the player is not added.
	 */
	public final void addTeamMember(BuildingNode player) {
		for (byte i = 0; i < 4; i++) {
			if (teamMembers[i] == null) {
				teamMembers[i] = player;
				teamMembers[i].alive = true;
				return;
			}
		}
	}
	
	
	
	/**
	 * Compares by reference, not by id.
	 */
	public final boolean containsMember(Unit unit) {
		for (byte i = 0; i < 4; i++) {
			if (teamMembers[i] == unit) {
				return true;
			}
		}
		return false;
	}
	
	
	
	public final boolean hasMembers() {
		for (byte i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Clears only the first slot whose member has this id.
	 */
	public final void removeTeamMember(long memberId) {
		for (byte i = 0; i < 4; i++) {
			if (teamMembers[i] != null && teamMembers[i].id == memberId) {
				teamMembers[i] = null;
				return;
			}
		}
	}
	
	
	
	/**
	 * Clears all four party slots, deselects the hero and pauses the UI. read calls it on every
	 * state packet.
	 */
	public final void resetTeam() {
		PacketHandler.getUi().setPaused(true);
		for (byte i = 0; i < 4; i++) {
			teamMembers[i] = null;
		}
		if (super.selected) {
			super.selected = false;
		}
	}
	
	
	
	/**
	 * The hero's own id returns the hero itself. Party members are searched next, and null means
	 * no match.
	 */
	public final Unit findTeamMember(long memberId) {
		if (memberId == id) {
			return this;
		}
		for (byte i = 0; i < 4; i++) {
			if (teamMembers[i] != null && teamMembers[i].id == memberId) {
				return teamMembers[i];
			}
		}
		return null;
	}
	
	
	
	/**
	 * Marks only the actor with this id as selected, whether the hero or a party member, and
	 * clears the flag on the others.
	 */
	public final void selectMember(long selectedId) {
		byte i;
		if (selectedId == id) {
			super.selected = true;
		} else {
			super.selected = false;
		}
		for (i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				if (teamMembers[i].id == selectedId) {
					teamMembers[i].selected = true;
				} else {
					teamMembers[i].selected = false;
				}
			}
		}
	}
	
	
	
	/**
	 * Builds the party list screen. Each member fills a copy of the item template, with its level
	 * text followed by strings[66] and its note as the map. The list and its $type are then put
	 * into the list template, where 0 means the hero is selected, and mode picks the $mode text.
	 */
	public final String describeTeam() {
		String itemXml = GameUtil.readEncodedText("/xml/teamList_item.xml");
		String list;
		String[] careerNames = new String[]{GameUtil.strings[111], GameUtil.strings[112], GameUtil.strings[113], GameUtil.strings[114], GameUtil.strings[115]};
		StringBuffer teamXml = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				teamXml.append(Painter.replaceTag(Painter.replaceTag(Painter.replaceTag(Painter
						.replaceTag(Painter.replaceTag(Painter.replaceTag(itemXml, "$id",
								String.valueOf(teamMembers[i].id)), "$pic",
								Integer.toString(ResourceTables.getBaseFrame(teamMembers[i],
										teamMembers[i].career))), "$name",
								teamMembers[i].userName), "$career", careerNames[teamMembers[i].career]),
								"$level",
								new StringBuffer().append(String.valueOf(teamMembers[i].level))
										.append(GameUtil.strings[66]).toString()), "$map",
						teamMembers[i].note));
			}
		}
		list = Painter.replaceTag(Painter.replaceTag(GameUtil.readEncodedText("/xml/teamList.xml"),
				"$list", teamXml.toString()), "$type", String.valueOf(super.selected ? 0 : 1));
		String[] modes;
		(modes = new String[3])[0] = GameUtil.strings[117];
		modes[1] = GameUtil.strings[118];
		modes[2] = GameUtil.strings[119];
		list = Painter.replaceTag(list, "$mode", modes[mode]);
		return list;
	}
	
	
	
	/**
	 * Outside game state 7, a party member whose id is also among ActorManager.actors is skipped
	 * here. In state 7 every member is ticked.
	 */
	public final void tickMembers() {
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] != null) {
				boolean shouldTick = true;
				if (GameCanvas.gameState != 7) {
					int actorCount = ActorManager.actors.size();
					for (int j = 0; j < actorCount; j++) {
						Actor actor = (Actor) ActorManager.actors.elementAt(j);
						if (teamMembers[i].id == actor.id) {
							shouldTick = false;
							break;
						}
					}
				}
				if (shouldTick) {
					teamMembers[i].tick();
				}
			}
		}
	}
	
	
	
	/**
	 * Per-frame update. It dispatches on state for input and timed actions, then calls the base
	 * tick while subState is 0, then runs team-mode potion logic. Some input branches return
	 * early, which skips the base tick for that frame.
	 */
	public final void tick() {
		if (retryAt < GameScreen.now) {
			PacketHandler.getHero().pathWaiting = false;
		}
		bobPhase += 2;
		if (bobPhase > 8) {
			bobPhase = -8;
		}
		blinkFrame++;
		if (blinkFrame > 1) {
			blinkFrame = 0;
		}
		byte key;
		switch (state) {
			case 0:
			case 2:
			case 4:
				// lastSentCell is updated even when the cell is not walkable. Such a cell is
				// therefore not reported until the hero moves to another cell.
				if (GameScreen.now - lastSyncTime >= 1000L && (lastSentCellY != cellY || lastSentCellX != cellX)) {
					lastSentCellY = cellY;
					lastSentCellX = cellX;
					if (PacketHandler.getMap().isWalkable(cellX, cellY)) {
						sendCommand(50331648, null);
						lastSyncTime = GameScreen.now;
					}
				}
				// Keys and door checks run only with no screen open, the UI ready, the hero alive
				// and game state not 13.
				if (PacketHandler.getUi().screen == null && PacketHandler.getUi().isReady()
						&& alive && GameCanvas.gameState != 13) {
					handleKeys();
					useDoor(PacketHandler.getMap().tileCol(anchorX, anchorY),
							PacketHandler.getMap().tileRow(anchorX, anchorY));
				}
				// Clearing both flags when there is no focus, or the focus is the hero, stops
				// auto-attack from walking toward a target that no longer exists.
				if (ActorManager.focus != null && ActorManager.focus != this) {
					if (moveQueued && state != 100) {
						approachOrAttack();
					}
				} else {
					moveQueued = false;
					approachPending = false;
				}
				if (followPending) {
					faceTarget(ActorManager.focus);
					// Auto-interaction happens only outside team mode, for a role-0 focus within 2
					// cells on both axes that is not a BuildingNode.
					if (!teamMode && ActorManager.focus != null && ActorManager.focus.role == 0
							&& Math.abs(ActorManager.focus.cellX - cellX) <= 2
							&& Math.abs(ActorManager.focus.cellY - cellY) <= 2
							&& !(ActorManager.focus instanceof BuildingNode)) {
						interactWithTarget();
					}
					followPending = false;
				}
				break;
			// State 1 makes canAct false. The death screen is loaded only if no screen with id
			// "death" is open, so it is not stacked each frame.
			case 1:
				if (GameCanvas.gameState == 4) {
					if (PacketHandler.getUi().findScreenById("death") == null) {
						PacketHandler.getUi().loadXmlScreen("/xml/deathatn.xml");
					}
					tickMembers();
				}
				break;
			// Recovery after a skill. A direction, fire, key 0 or shortcut key ends it and is then
			// handled, as does losing the focus. Each exit also sends command 117440522 with the
			// current or default skill name.
			case 11:
				if (GameScreen.suspended) {
					resetState();
					break;
				}
				if ((pressedKey = findPressedKey(directionKeys, (byte) 10)) != -1) {
					startMove(pressedKey);
					resetState();
					sendCommand(117440522, null);
				} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_FIRE)) {
					approachOrAttack();
					resetState();
					sendCommand(117440522, null);
				} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.KEY_0)) {
					ActorManager.focusNext();
					resetState();
					sendCommand(117440522, null);
				} else if ((key = findPressedKey(actionKeys, (byte) 1)) != -1) {
					resetState();
					sendCommand(117440522, null);
					selectedSlot = key;
					useSlot(selectedSlot);
				} else if (ActorManager.focus == null) {
					resetState();
					sendCommand(117440522, null);
				}
				tickMembers();
				break;
			// Timed action. Walk action 36 plays for types 0 and 2. Once actionDuration has
			// elapsed the completion command for actionType is sent, and any input cancels the
			// action without sending anything.
			case 12:
				if (GameScreen.suspended) {
					resetState();
					break;
				}
				if (actionType == 0 || actionType == 2) {
					setAction((byte) 36);
				}
				if (GameScreen.now - actionStart >= actionDuration) {
					if (actionType == 0) {
						sendCommand(201326600, null);
						setState((byte) 0);
					} else if (actionType == 1) {
						sendCommand(385875968, null);
						setState((byte) 0);
					} else if (actionType == 2) {
						sendCommand(134217731, pendingText);
						repeatsLeft--;
						// With repeatsLeft 3 the command is sent three times, actionDuration
						// apart, before the state returns to 0.
						if (repeatsLeft > 0) {
							actionStart = GameScreen.now;
							actionType = 2;
						} else {
							setState((byte) 0);
						}
					} else if (actionType == 3) {
						sendCommand(201326601, null);
						setState((byte) 0);
					} else if (actionType == 4) {
						// An empty first field sends the item-use command with the item name and
						// the focus id. Otherwise command 100663297 is sent with the first field.
						// Either way the item's cooldown group starts.
						String[] args = GameUtil.splitTokens(pendingArgs, ',');
						if ("".equals(args[0])) {
							sendCommand(100663342, new StringBuffer().append(args[1]).append(":")
									.append(ActorManager.focus.id).toString());
						} else {
							sendCommand(100663297, new StringBuffer().append(args[0]).append(":")
									.append(ActorManager.focus.id).toString());
						}
						setCooldownFor(args[1]);
						setState((byte) 0);
					}
				}
				if ((pressedKey = findPressedKey(directionKeys, (byte) 10)) != -1) {
					startMove(pressedKey);
					resetState();
				} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_FIRE)) {
					approachOrAttack();
					resetState();
				} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.KEY_0)) {
					ActorManager.focusNext();
					resetState();
				} else if ((key = findPressedKey(actionKeys, (byte) 1)) != -1) {
					resetState();
					selectedSlot = key;
					useSlot(selectedSlot);
				} else if ((ActorManager.focus == null || ActorManager.focus == this) && actionType == 0) {
					resetState();
				}
				tickMembers();
				break;
			// Charging a cast. The skill is resolved the same way sendCommand resolves it: the
			// team skill first, then the default skill when no slot was saved, otherwise the saved
			// slot's skill. When the charge time has passed it fires through executeSkill.
			case 100:
				{
					if (GameScreen.suspended) {
						resetState();
						break;
					}
					Skill skill = null;
					if (teamMode) {
						skill = findSkill(currentSkillName);
					}
					if (skill == null) {
						if (savedTab == -1 && savedSlot == -1) {
							skill = findSkill(defaultSkillName);
						} else {
							skill = currentSkill();
						}
					}
					if (skill == null) {
						state = 0;
						break;
					}
					pushAction(this, skill.category);
					if (GameScreen.now - super.hitStartTime >= super.hitDuration) {
						clearCast();
						executeSkill(skill);
					}
					if ((pressedKey = findPressedKey(directionKeys, (byte) 10)) != -1) {
						startMove(pressedKey);
						resetState();
					} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_FIRE)) {
						// Fire during a default-skill charge is ignored and ends this tick at
						// once.
						if (savedTab == -1 && savedSlot == -1) {
							return;
						}
						approachOrAttack();
						resetState();
					} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.KEY_0)) {
						ActorManager.focusNext();
						resetState();
					} else if ((key = findPressedKey(actionKeys, (byte) 1)) != -1) {
						// In team mode an item slot (type 3) is used without cancelling the
						// charge. Other slot types cancel it first.
						if (teamMode) {
							if (!"3".equals(Painter.slotPart(slotTable[activeTab][key], 0))) {
								resetState();
							}
							selectedSlot = key;
							useSlot(selectedSlot);
						} else {
							// Outside team mode, pressing the attack shortcut during a default
							// charge, or the same skill as the charging slot, is ignored.
							if (savedTab == -1 && savedSlot == -1) {
								String slotType = Painter.slotPart(slotTable[activeTab][key], 0);
								String slotName = Painter.slotPart(slotTable[activeTab][key], 1);
								if ("2".equals(slotType) && Integer.parseInt(slotName) == 56) {
									return;
								}
							} else if (Painter.slotPart(slotTable[activeTab][selectedSlot], 1).equals(
									Painter.slotPart(slotTable[activeTab][key], 1))) {
								return;
							}
							resetState();
							selectedSlot = key;
							useSlot(selectedSlot);
						}
					}
					if (ActorManager.focus == null || !canUseSlot(targetType, targetFlag, false)) {
						resetState();
					}
					tickMembers();
					break;
				}
			default:
				tickMembers();
				break;
		}
		if (GameCanvas.subState == 0) {
			super.tick();
		}
		// Team-mode upkeep runs every frame unless the hero is in state 1. The bag is scanned once
		// for the counts of the four configured potions, in teamItemReady order. A bag row matches
		// at most one of them because of the else-if chain.
		if (teamMode && state != 1) {
			int highHp = Integer.parseInt(hpConfig[0]);
			int midHp = Integer.parseInt(hpConfig[3]);
			int lowHp = Integer.parseInt(hpConfig[7]);
			int[] itemCounts = new int[4];
			for (int i = 0; i < BagManager.bagRows.length; i++) {
				if (BagManager.bagRows[i] != null) {
					if (BagManager.bagRows[i][1].toString().equals(hpConfig[5])) {
						itemCounts[0] = Integer.parseInt(BagManager.bagRows[i][0].toString());
					} else if (BagManager.bagRows[i][1].toString().equals(hpConfig[9])) {
						itemCounts[1] = Integer.parseInt(BagManager.bagRows[i][0].toString());
					} else if (BagManager.bagRows[i][1].toString().equals(mpConfig[5])) {
						itemCounts[2] = Integer.parseInt(BagManager.bagRows[i][0].toString());
					} else if (BagManager.bagRows[i][1].toString().equals(mpConfig[9])) {
						itemCounts[3] = Integer.parseInt(BagManager.bagRows[i][0].toString());
					}
				}
			}
			// The HP bands are percentages of maxHp. With maxHp 1000 and thresholds 70, 50 and 20,
			// hp 600 casts the heal skill (only when career is 3), hp 400 uses hpConfig[5], and hp
			// 150 uses hpConfig[9].
			if (super.hp > midHp * super.maxHp / 100
					&& super.hp <= highHp * super.maxHp / 100) {
				Skill skill;
				if (career == 3
						&& (skill = findSkill(hpConfig[2])) != null) {
					startSkill(skill);
				}
			} else if (super.hp > lowHp * super.maxHp / 100
					&& super.hp <= midHp * super.maxHp / 100) {
				String bagItemName = hpConfig[5];
				int cooldownSeconds = Integer.parseInt(hpConfig[6]);
				if (hpItemTimes[0] < GameScreen.now && itemCounts[0] > 0) {
					// The per-band timer advances even when the item's group cooldown is not
					// ready, so the next attempt waits a full interval.
					hpItemTimes[0] = GameScreen.now + cooldownSeconds * 1000;
					if (isTeamSlotReady(bagItemName, -1)) {
						sendCommand(100663342,
								new StringBuffer().append(bagItemName).append(":")
										.append(id).toString());
						setCooldownFor(bagItemName);
					}
				}
			} else if (super.hp <= lowHp * super.maxHp / 100) {
				String bagItemName = hpConfig[9];
				int cooldownSeconds = Integer.parseInt(hpConfig[10]);
				if (hpItemTimes[1] < GameScreen.now && itemCounts[1] > 0) {
					hpItemTimes[1] = GameScreen.now + cooldownSeconds * 1000;
					if (isTeamSlotReady(bagItemName, -1)) {
						sendCommand(100663342,
								new StringBuffer().append(bagItemName).append(":").append(id)
										.toString());
						setCooldownFor(bagItemName);
					}
				}
			}
			// Mana has only the middle and low bands. No skill is cast for mana.
			int midMp = Integer.parseInt(mpConfig[3]);
			int lowMp = Integer.parseInt(mpConfig[7]);
			if (mana > lowMp * super.maxMana / 100
					&& mana <= midMp * super.maxMana / 100) {
				String bagItemName = mpConfig[5];
				int cooldownSeconds = Integer.parseInt(mpConfig[6]);
				if (mpItemTimes[0] < GameScreen.now && itemCounts[2] > 0) {
					mpItemTimes[0] = GameScreen.now + cooldownSeconds * 1000;
					if (isTeamSlotReady(bagItemName, -1)) {
						sendCommand(100663342,
								new StringBuffer().append(bagItemName).append(":")
										.append(id).toString());
						setCooldownFor(bagItemName);
					}
				}
			} else if (mana <= lowMp * super.maxMana / 100) {
				String bagItemName = mpConfig[9];
				int cooldownSeconds = Integer.parseInt(mpConfig[10]);
				if (mpItemTimes[1] < GameScreen.now && itemCounts[3] > 0) {
					mpItemTimes[1] = GameScreen.now + cooldownSeconds * 1000;
					if (isTeamSlotReady(bagItemName, -1)) {
						sendCommand(100663342,
								new StringBuffer().append(bagItemName).append(":").append(id)
										.toString());
						setCooldownFor(bagItemName);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Touch input, under the same guards as key input. Taps at or above the strip area hit the
	 * three icons above the bar, an actor, or a map cell. Taps inside the bottom strip hit the
	 * soft keys, the tab toggle or a shortcut slot.
	 */
	public final void handleTouch(int x, int y) {
		if (PacketHandler.getUi().screen == null && PacketHandler.getUi().isReady() && alive) {
			if (!canAct()) {
				return;
			}
			int iconAreaStart = GameScreen.screenWidth - 1 - 3 * Painter.hudIconB.image.getWidth() - 6;
			if (y <= PacketHandler.getMap().viewHeight - 28) {
				if (x > iconAreaStart && y > GameScreen.screenHeight - 28 - 5 - Painter.hudIconA.image.getHeight()
						&& y < GameScreen.screenHeight - 28) {
					int iconIndex = -1;
					// The icon index is the tap's offset from the icon area divided by icon width
					// plus 3 pixels of gap. 0 opens the stage screen, 1 cycles the focus and 2
					// opens the item list.
					if ((x - iconAreaStart) / (Painter.hudIconB.image.getWidth() + 3) == 0) {
						iconIndex = 0;
					} else if ((x - iconAreaStart)
							/ (Painter.hudIconB.image.getWidth() + 3) == 1) {
						iconIndex = 1;
					} else if ((x - iconAreaStart)
							/ (Painter.hudIconB.image.getWidth() + 3) == 2) {
						iconIndex = 2;
					}
					switch (iconIndex) {
						case 0:
							PacketHandler.getUi().enterStage();
							break;
						case 1:
							ActorManager.focusNext();
							resetState();
							break;
						case 2:
							PacketHandler.getUi().openItemList();
							break;
						default:
							break;
					}
					return;
				}
				moveQueued = false;
				approachPending = false;
				Actor actor;
				if ((actor = ActorManager.findAt(x, y)) != null) {
					// Tapping the current focus interacts with it, or attacks when it offers no
					// interaction. Tapping another actor in range only focuses and faces it, and
					// one out of range is walked to.
					if (actor == ActorManager.focus) {
						if (interactWithTarget()) {
							return;
						}
						approachOrAttack();
					} else {
						if (ActorManager.isInRange((Unit) actor, ActorManager.range)) {
							ActorManager.setFocus((Unit) actor);
							faceTarget((Unit) actor);
							return;
						}
						moveToTile(actor.cellY, actor.cellX, true);
					}
					return;
				}
				// The packed cell holds the column in the high 16 bits and the row in the low 16 bits
				int packed = PacketHandler.getMap().pickCell(x
						+ PacketHandler.getMap().cameraX, y + PacketHandler.getMap().cameraY);
				short cellCol = (short) (packed >> 16);
				moveToTile((short) (packed & 0xffff), cellCol, true);
			} else if (y > GameScreen.screenHeight - 28 && y < GameScreen.screenHeight - 2) {
				if (!canAct()) {
					return;
				}
				// Shortcut taps are ignored while a timed action runs.
				if (state == 12) {
					return;
				}
				// Slot width here is (width - 41) / 8. At width 240 that is 24, so x 100 selects
				// slot (100 - 16) / 24 = 3. Taps far enough right can yield 8, which useSlot
				// ignores.
				int iconSize = (GameScreen.screenWidth - 16 - 25) / 8;
				if (x < 16) {
					PacketHandler.getCanvas().onCommand((byte) 0);
				} else if (x > GameScreen.screenWidth - 15) {
					PacketHandler.getCanvas().onCommand((byte) 1);
				} else if (x > GameScreen.screenWidth - 25 && x < GameScreen.screenWidth - 15) {
					panelOpen = true;
				} else {
					selectedSlot = (byte) ((x - 16) / iconSize);
					useSlot(selectedSlot);
				}
			}
		}
	}
	
	
	
	/**
	 * Key input in the order direction or auto-walk, fire, key 0, shortcut keys, key 9. Only the
	 * first match acts in a frame.
	 */
	private void handleKeys() {
		if (!canAct()) {
			return;
		}
		// Fire always stops auto-walk, even when a direction key wins the branch below.
		if (PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_FIRE)) {
			clearAutoFlag();
		}
		if ((pressedKey = findPressedKey(directionKeys, (byte) 10)) != -1 || autoMode) {
			// A direction while a path is being followed opens the stop-path prompt instead of
			// stepping.
			if (super.pathNodes.size() > 0) {
				PacketHandler.getUi().loadXmlScreen("/xml/stopLookPath.xml");
				PacketHandler.getUi().resetKeys();
				return;
			}
			if (!pathWaiting && !teamMode) {
				ActorManager.deselectAll();
			}
			if (pressedKey != -1) {
				startMove(pressedKey);
				lastPressedKey = pressedKey;
			} else {
				startMove(lastPressedKey);
			}
		} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_FIRE)) {
			approachOrAttack();
		} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.KEY_0)) {
			ActorManager.focusNext();
			if (this != ActorManager.focus) {
				faceTarget(ActorManager.focus);
			}
			PacketHandler.getUi().resetKeys();
		} else if ((selectedSlot = findPressedKey(actionKeys, (byte) 1)) != -1) {
			useSlot(selectedSlot);
		} else if (PacketHandler.getCanvas().isActionPressed(GameScreen.KEY_9)) {
			panelOpen = true;
			PacketHandler.getUi().resetKeys();
		} else if (!PacketHandler.getCanvas().isActionPressed((byte) (lastPressedKey + 10)) && targetX == cellX && targetY == cellY) {
			setAction((byte) 0);
		}
	}
	
	
	
	/**
	 * False when dead or in state 1, which blocks key, touch and slot input.
	 */
	private boolean canAct() {
		if (!alive) {
			return false;
		}
		return (state != 1);
	}
	
	
	
	private boolean notInAction() {
		return (state != 12);
	}
	
	
	
	/**
	 * Acts on the focus by its team and role, facing it first. true means the tap or fire was
	 * consumed; false lets approachOrAttack fall through to an attack, as for role 1 or when there
	 * is no other focus.
	 */
	public final boolean interactWithTarget() {
		tickMembers();
		if (PacketHandler.getUi().screen == null) {
			PacketHandler.getUi().resetKeys();
		}
		if (ActorManager.focus == null || ActorManager.focus == this) {
			return false;
		}
		faceTarget(ActorManager.focus);
		if (ActorManager.focus.team == 1) {
			switch (ActorManager.focus.role) {
				case 0:
					sendCommand(201326599, null);
					moveQueued = false;
					approachPending = false;
					return true;
				case 1:
					return false;
				case 2:
					return true;
				case 3:
				case 4:
					// Gathering starts only when not already in a timed action. A distant target
					// is walked to first, otherwise a timed action of gatherTime seconds begins
					// with actionType 0.
					if (state != 12) {
						if (!PacketHandler.getHero().isTargetNear()) {
							approachPending = true;
							moveToTile(ActorManager.focus.cellY, ActorManager.focus.cellX, true);
						} else {
							sendCommand(201326599, null);
							actionStart = GameScreen.now;
							actionDuration = ((Sprite) ActorManager.focus).gatherTime * 1000;
							setState((byte) 12);
							actionType = 0;
						}
					}
					return true;
				case 5:
					GameCanvas.addLogEntry(
							new StringBuffer().append(ActorManager.focus.userName)
									.append(GameUtil.strings[94]).toString(), 3);
					return true;
				case 100:
					sendCommand(33554433, ActorManager.focus.userName);
					return true;
				default:
					break;
			}
		} else {
			// Team 3 targets are picked up only when canPickUp allows it. The call still counts as
			// handled either way.
			if (ActorManager.focus.team == 3) {
				if (((StatusIcon) ActorManager.focus).canPickUp()) {
					pendingTargetId = ActorManager.focus.id;
					sendCommand(100663320, null);
					PacketHandler.getUi().resetKeys();
					((StatusIcon) ActorManager.focus).reset();
				}
				return true;
			}
			if (ActorManager.focus.role != 1) {
				String menuXml = "";
				// Team 0 targets get one menu for the hero's own side and another for other sides.
				// Otherwise a menu is shown only for wandering targets.
				if (ActorManager.focus.team == 0) {
					if (ActorManager.focus.side == this.side) {
						menuXml = GameUtil.readEncodedText("/xml/leftMenu1.xml");
					} else {
						menuXml = GameUtil.readEncodedText("/xml/leftMenu2.xml");
					}
				} else if (ActorManager.focus.wandering) {
					menuXml = GameUtil.readEncodedText("/xml/leftMenu3.xml");
				}
				InputStream menuStream = Painter.openStream(Painter.replaceTag(menuXml,
						"$id", Long.toString(ActorManager.focus.id)));
				PacketHandler.getCanvas().displayStream(menuStream);
				moveQueued = false;
				approachPending = false;
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Takes one step in the given direction unless movement is locked. Afterwards the cell and
	 * target are recomputed from the new anchor so the idle check in handleKeys sees arrival. The
	 * camera recenters and doors at the new cell are checked.
	 */
	private void startMove(byte direction) {
		if (movementLocked) {
			GameCanvas.addLogEntry(GameUtil.strings[80], 5);
			return;
		}
		// In state 4 each direction is reversed: up with down and left with right.
		if (state == 4) {
			switch (direction) {
				case 0:
					direction = 1;
					break;
				case 1:
					direction = 0;
					break;
				case 2:
					direction = 3;
					break;
				case 3:
					direction = 2;
					break;
				default:
					break;
			}
		}
		moveQueued = false;
		approachPending = false;
		setDirection(direction);
		setAction((byte) 1);
		stepDirection(direction);
		targetY = cellY = PacketHandler.getMap().tileRow(anchorX, anchorY);
		targetX = cellX = PacketHandler.getMap().tileCol(anchorX, anchorY);
		PacketHandler.getMap().centerOnHero();
		useDoor(cellX, cellY);
	}
	
	
	
	/**
	 * Looks for a door around the cell. Type 2 doors send command 33554433 at once, and
	 * sendCommand reads the door name findDoorAt just stored. Other doors open a confirmation form
	 * with the door's name and pause the UI.
	 */
	public final void useDoor(short doorX, short doorY) {
		Door doorInfo;
		if ((doorInfo = findDoorAt(doorX, doorY)) != null) {
			if (doorInfo.type == 2) {
				new StringBuffer().append("发送了剧场传送门消息门的名字：").append(doorInfo.name)
						.append("门的类型：").append(doorInfo.type).toString();
				sendCommand(33554433, null);
				return;
			}
			String doorXml = Painter.replaceTag(GameUtil.readEncodedText("/xml/passDoor.xml"), "{text}", doorInfo.name);
			Form2 form = new Form2(PacketHandler.getCanvas(), PacketHandler.getCanvas());
			try {
				form.load(Painter.openStream(doorXml), "form");
			} catch (Exception e) {
				e.printStackTrace();
			}
			clearAutoFlag();
			PacketHandler.getCanvas().handle(form);
			PacketHandler.getUi().setPaused(true);
			PacketHandler.getUi().resetKeys();
		}
	}
	
	
	
	/**
	 * Tries the straight step, then both diagonals, with the full step on both axes. If all are
	 * blocked it retries them with the vertical part halved. With stepOffsets 4 and 2, up tries
	 * (0,-4), (-4,-4), (4,-4), then (0,-2), (-4,-2), (4,-2). With nothing free the step is zero.
	 */
	private void stepDirection(byte direction) {
		boolean moved = false;
		byte index;
		for (index = 0; index < 3; index++) {
			if (PacketHandler.getMap().isFree(anchorX + directionOffsets[direction][index][0]
					* super.stepOffsets[0], anchorY + directionOffsets[direction][index][1]
					* super.stepOffsets[0], cellX, cellY)) {
				moved = true;
				stepDx = directionOffsets[direction][index][0] * super.stepOffsets[0];
				stepDy = directionOffsets[direction][index][1] * super.stepOffsets[0];
				break;
			}
		}
		if (!moved) {
			for (index = 0; index < 3; index++) {
				if (PacketHandler.getMap().isFree(anchorX + directionOffsets[direction][index][0]
						* super.stepOffsets[0], anchorY
						+ directionOffsets[direction][index][1] * super.stepOffsets[1], cellX,
						cellY)) {
					moved = true;
					stepDx = directionOffsets[direction][index][0] * super.stepOffsets[0];
					stepDy = directionOffsets[direction][index][1] * super.stepOffsets[1];
					break;
				}
			}
		}
		if (!moved) {
			stepDx = stepDy = 0;
		}
		anchorX += stepDx;
		anchorY += stepDy;
		x += stepDx;
		y += stepDy;
		// A step that takes the anchor off the map is undone on both the anchor and the drawn
		// position.
		if (PacketHandler.getMap().tileCol(anchorX, anchorY) < 0
				|| PacketHandler.getMap().tileCol(anchorX, anchorY) >= PacketHandler.getMap().mapWidth
				|| PacketHandler.getMap().tileRow(anchorX, anchorY) < 0
				|| PacketHandler.getMap().tileRow(anchorX, anchorY) >= PacketHandler.getMap().mapHeight) {
			anchorX -= stepDx;
			anchorY -= stepDy;
			x -= stepDx;
			y -= stepDy;
		}
	}
	
	
	
	/**
	 * Fire or tap on the focus. Focusing the hero deselects all. Otherwise, if interactWithTarget
	 * does not consume it, a plan is chosen: 3 is a ready team skill in range, 2 is the default
	 * skill, and 1 is the basic action when no skill fits. A target not in range is walked to and
	 * no action is sent.
	 */
	private void approachOrAttack() {
		clearAutoFlag();
		if (ActorManager.focus == this) {
			ActorManager.deselectAll();
		} else if (!interactWithTarget()) {
			if (ActorManager.focus != null && ActorManager.focus instanceof BuildingNode
					&& (MapState.mapType == 0 || MapState.mapType == 2)) {
				GameCanvas.addLogEntry(GameUtil.strings[88], 5);
				return;
			}
			faceTarget(ActorManager.focus);
			int plan = 0;
			// A focus in state 1 leaves plan 0, so nothing is sent.
			if (ActorManager.focus != null && ((Actor) ActorManager.focus).state != 1) {
				if (teamMode) {
					for (int i = 0; i < teamSkillNames.length; i++) {
						Skill skill;
						// isRestricted is called inside this check and logs its message each time
						// it is evaluated while restricted.
						if ((skill = findSkill(teamSkillNames[i])) != null && isSkillReady(skill, false)
								&& !isRestricted() && state != 12
								&& canCastNow(skill)
								&& canUseSlot(skill.kind, skill.needsTarget, false)
								&& hasMana(skill, false)) {
							if (inRange(skill, false)) {
								super.hitDuration = skill.chargeTime;
								actionDuration = skill.power * 1000;
								targetType = skill.kind;
								targetFlag = skill.needsTarget;
								approachPending = false;
								plan = 3;
								currentSkillName = teamSkillNames[i];
								break;
							}
							currentSkillName = teamSkillNames[i];
							approachPending = true;
							moveToTile(ActorManager.focus.cellY, ActorManager.focus.cellX, true);
							return;
						}
					}
				}
				if (plan == 0) {
					if (defaultSkillName != null) {
						Skill skill;
						if ((skill = findSkill(defaultSkillName)) != null) {
							if (isSkillReady(skill, false)) {
								if (!inRange(skill, false)) {
									approachPending = true;
									moveToTile(ActorManager.focus.cellY,
											ActorManager.focus.cellX, true);
									return;
								}
								if (!isRestricted() && state != 12
										&& canCastNow(skill)
										&& canUseSlot(skill.kind, skill.needsTarget, false)
										&& hasMana(skill, false)) {
									super.hitDuration = skill.chargeTime;
									actionDuration = skill.power * 1000;
									targetType = skill.kind;
									targetFlag = skill.needsTarget;
									approachPending = false;
									plan = 2;
								} else {
									plan = 1;
								}
							} else {
								plan = 1;
							}
						} else {
							plan = 1;
						}
					} else {
						plan = 1;
					}
				}
			}
			// The basic action needs both the shared recovery and the speedScale interval to have
			// passed. A hit sends command 83886080 with the focus id, plays action 4 and shows
			// effect 21. moveQueued then repeats it on later ticks.
			if (plan == 1 && busyUntil < GameScreen.now
					&& nextUseTime < GameScreen.now) {
				if (interactBlocked) {
					GameCanvas.addLogEntry(GameUtil.strings[95], 5);
					return;
				}
				if (isTargetInRange()) {
					sendCommand(83886080, null);
					nextUseTime = GameScreen.now + speedScale;
					setAction((byte) 4);
					if (super.extraFlag == 1) {
						if (ActorManager.focus.team != 100) {
							showSpeech((byte) 0, (short) 21, ActorManager.focus);
						}
					} else {
						Overlay.playEffect(ActorManager.focus, 21, true);
					}
					moveQueued = true;
					approachPending = false;
				} else {
					approachPending = true;
					moveToTile(ActorManager.focus.cellY, ActorManager.focus.cellX, true);
				}
				retryAt = GameScreen.now + retryDelay;
				PacketHandler.getHero().pathWaiting = true;
			} else if (plan == 2) {
				// Clearing the saved slot makes the cast and its commands resolve to the default
				// skill.
				savedSlot = -1;
				savedTab = -1;
				startSkill(findSkill(defaultSkillName));
				moveQueued = true;
				retryAt = GameScreen.now + retryDelay;
				PacketHandler.getHero().pathWaiting = true;
			} else if (plan == 3 && teamMode) {
				startSkill(findSkill(currentSkillName));
				moveQueued = true;
				retryAt = GameScreen.now + retryDelay;
				PacketHandler.getHero().pathWaiting = true;
			}
		}
	}
	
	
	
	/**
	 * Returns the first pressed key's code minus offset, or -1 when none of the keys is pressed.
	 */
	private static byte findPressedKey(byte[] keys, byte offset) {
		for (int i = 0, length = keys.length; i < length; i++) {
			if (PacketHandler.getUi().isActionPressed(keys[i])) {
				return (byte) (keys[i] - offset);
			}
		}
		return -1;
	}
	
	
	
	/**
	 * Skills not flagged as needing a target (flag other than 1), and kinds 0 and 2, pass at once.
	 * For flag 1 the focus must have role 1, and a BuildingNode in map types 0 and 2 is refused.
	 * message selects whether the reason is logged.
	 */
	private static boolean canUseSlot(byte skillKind, byte needsTarget, boolean message) {
		if (needsTarget != 1) {
			return true;
		}
		if (skillKind == 0 || skillKind == 2) {
			return true;
		}
		switch (needsTarget) {
			case 0:
				if (ActorManager.focus == null || ActorManager.focus.role == 1) {
					if (message) {
						GameCanvas.addLogEntry(GameUtil.getString(62), 5);
					}
				} else {
					return true;
				}
				break;
			case 1:
				if ((MapState.mapType == 0 || MapState.mapType == 2)
						&& ActorManager.focus instanceof BuildingNode) {
					if (message) {
						GameCanvas.addLogEntry(GameUtil.strings[88], 5);
					}
				} else if (ActorManager.focus == null || ActorManager.focus.role != 1) {
					if (message) {
						GameCanvas.addLogEntry(GameUtil.getString(61), 5);
					}
				} else {
					return true;
				}
				break;
			case 2:
				return true;
			default:
				break;
		}
		return false;
	}
	
	
	
	/**
	 * Targeted skills need a focus drawn on screen and within skill.range by squared anchor
	 * distance. With range 50, a distance of (30, 30) gives 1800 < 2500, which is in range. Skills
	 * that need no target always pass, and a null skill fails.
	 */
	public static boolean inRange(Skill skill, boolean message) {
		boolean canUse = false;
		if (skill == null) {
			return false;
		}
		if (skill.needsTarget != 1) {
			return true;
		}
		if (ActorManager.focus != null && ActorManager.focus.getX() >= 0
				&& ActorManager.focus.getX() <= GameScreen.screenWidth
				&& ActorManager.focus.getY() >= 0
				&& ActorManager.focus.getY() <= GameScreen.screenHeight
				&& Math.abs(ActorManager.focus.anchorX
						- PacketHandler.getHero().anchorX)
						* Math.abs(ActorManager.focus.anchorX
								- PacketHandler.getHero().anchorX)
						+ Math.abs(ActorManager.focus.anchorY
								- PacketHandler.getHero().anchorY)
						* Math.abs(ActorManager.focus.anchorY
								- PacketHandler.getHero().anchorY) < skill.range
						* skill.range) {
			canUse = true;
		} else if (message) {
			GameCanvas.addLogEntry(GameUtil.strings[93], 5);
		}
		return canUse;
	}
	
	
	
	public final boolean isTargetInRange() {
		if (!ActorManager.isInRange(ActorManager.focus, interactRange)) {
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * A focus in state 1 is never near. Otherwise it must be alive, selectable, on screen and
	 * within detectRange by squared distance: (20, 30) gives 1300 < 1600.
	 */
	public final boolean isTargetNear() {
		if (((Actor) ActorManager.focus).state == 1) {
			return false;
		}
		byte currentRange;
		if (ActorManager.focus != null && ActorManager.focus.alive
				&& ActorManager.isSelectable(ActorManager.focus)) {
			currentRange = detectRange;
			if (ActorManager.focus.getX() >= 0
					&& ActorManager.focus.getX() <= GameScreen.screenWidth
					&& ActorManager.focus.getY() >= 0
					&& ActorManager.focus.getY() <= GameScreen.screenHeight
					&& Math.abs(ActorManager.focus.anchorX - anchorX)
							* Math.abs(ActorManager.focus.anchorX - anchorX)
							+ Math.abs(ActorManager.focus.anchorY - anchorY)
							* Math.abs(ActorManager.focus.anchorY - anchorY) < currentRange
							* currentRange) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Compares mana with the skill's level field as the cost. The log message index is offset by
	 * getPowerType.
	 */
	private boolean hasMana(Skill skill, boolean message) {
		if (mana < skill.level) {
			if (message) {
				GameCanvas.addLogEntry(GameUtil.getString(58 + getPowerType()), 5);
			}
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Logs a message on every call while restricted, so callers that check it repeatedly repeat
	 * the message.
	 */
	public final boolean isRestricted() {
		if (restricted) {
			GameCanvas.addLogEntry(GameUtil.strings[92], 5);
		}
		return restricted;
	}
	
	
	
	/**
	 * Skills flagged alwaysOn may start during a timed action. The rest need the state not to be
	 * 12.
	 */
	private boolean canCastNow(Skill skill) {
		if (skill.alwaysOn) {
			return true;
		}
		return notInAction();
	}

	/**
	 * A skill slot whose skill is not category 2 is blocked while the shared recovery runs. Every
	 * slot type then needs its own ready time to have passed.
	 */
	private boolean isSlotReady(byte slotIndex) {
	    String slotType = Painter.slotPart(slotTable[activeTab][slotIndex], 0);
	    String slotName = Painter.slotPart(slotTable[activeTab][slotIndex], 1);
	    if (!slotType.equals("0") && !slotType.equals("1")) ;
	    else {
		Skill skill;
		if ((skill = findSkill(slotName)) == null || skill.category == 2);
		else {
		    if (busyUntil > GameScreen.now) {
			return false;
		    }
		}
	    }
	    if (slotReadyTimes[activeTab][slotIndex] <= GameScreen.now) {
		return true;
	    }
	    return false;
	}

	/**
	 * Category 2 skills ignore the shared recovery. In team mode the heal, partner and team-list
	 * skills use their own timers, checked in that order. The default skill uses cooldownEnd, and
	 * any other skill uses skillReadyTimes, found by index.
	 */
	private boolean isSkillReady(Skill skill, boolean isTargetCheck) {
		if (skill != null) {
			if (skill.category == 2 || busyUntil <= GameScreen.now) {
				if (teamMode) {
					if (skill.name.equals(hpConfig[2])) {
						if (hpSkillReady <= GameScreen.now) {
							return true;
						}
						return false;
					}
					
					if (skill.name.equals(partnerSkillName)) {
						if (partnerCooldown <= GameScreen.now) {
							return true;
						}
						return false;
					}
					
					for (int i = 0; i < teamSkillNames.length; i++) {
						if (skill.name.equals(teamSkillNames[i])) {
							if (teamSkillTimes[i] <= GameScreen.now) {
								return true;
							}
							return false;
						}
					}
				}
				
				if (skill.name.equals(defaultSkillName)) {
					if (cooldownEnd <= GameScreen.now) {
						return true;
					}
					return false;
				}
				int index = indexOfSkill(skill.name);
				if (skillReadyTimes[index] <= GameScreen.now) {
					return true;
				}
			}
			return false;
		}
		
		return false;
	}

	/**
	 * Checks a skill slot with user-facing messages. On success it stores the charge time, the
	 * duration (power seconds in milliseconds) and the target kind and flag used while charging.
	 */
	private boolean tryStartSlot(byte slotIndex) {
	    String slotType = Painter.slotPart(slotTable[activeTab][slotIndex], 0);
	    String slotName = Painter.slotPart(slotTable[activeTab][slotIndex], 1);

	    if (!slotType.endsWith("0") && !slotType.equals("1")) {
		return false;
	    }
	    Skill skill = findSkill(slotName);
	    if (skill == null) {
		return false;
	    }
	    if (!isRestricted() && state != 12 && canCastNow(skill) && isSlotReady(slotIndex)
		    && canUseSlot(skill.kind, skill.needsTarget, true) && hasMana(skill, true) && inRange(skill, true)) {
		super.hitDuration = skill.chargeTime;
		actionDuration = skill.power * 1000;
		targetType = skill.kind;
		targetFlag = skill.needsTarget;
		return true;
	    }
	    return false;
	}

	/**
	 * Same checks as tryStartSlot but for a skill not taken from a slot: readiness comes from
	 * isSkillReady, and no messages are logged.
	 */
	public final boolean tryStart(Skill skill) {
		if (skill == null) {
			return false;
		}
		if (!isRestricted() && state != 12 && canCastNow(skill) && isSkillReady(skill, false)
				&& canUseSlot(skill.kind, skill.needsTarget, false) && hasMana(skill, false) && inRange(skill, false)) {
			super.hitDuration = skill.chargeTime;
			actionDuration = skill.power * 1000;
			targetType = skill.kind;
			targetFlag = skill.needsTarget;
			return true;
		}
		return false;
	}

	/**
	 * Dispatches a shortcut by type. Empty slots and indexes of 8 or more do nothing. Items (type
	 * 3) are used at once or as a timed action, built-in commands (type 2) are run by number, and
	 * skills (types 0 and 1) go to trySlotAction.
	 */
	private void useSlot(byte slotIndex) {
	    if (slotIndex >= 8) {
		return;
	    }
	    String slotValue;
	    String slotType = Painter.slotPart(slotValue = slotTable[activeTab][slotIndex], 0);
	    String slotName = Painter.slotPart(slotValue, 1);
	    String itemKey = Painter.slotPart(slotValue, 3);
	    if (slotType.equals("-1")) {
		return;
	    }
	    if (slotType.equals("3")) {
		if (!isTeamSlotReady(null, slotIndex)) {
		    return;
		}
		int nameIndex = BagManager.indexOfName(slotName);
		int keyIndex = BagManager.indexOfFullName(itemKey);
		// The bag row is found by name first, then by item key. Column 10 holds the use time in
		// seconds.
		if (nameIndex >= 0 && BagManager.bagRows[nameIndex] != null || keyIndex >= 0
			&& BagManager.bagRows[keyIndex] != null) {
		    String itemName;
		    byte useSeconds;
		    if (nameIndex >= 0 && BagManager.bagRows[nameIndex] != null) {
			itemName = BagManager.bagRows[nameIndex][1].toString();
			useSeconds = Byte.parseByte(BagManager.bagRows[nameIndex][10].toString());
		    } else {
			itemName = BagManager.bagRows[keyIndex][1].toString();
			useSeconds = Byte.parseByte(BagManager.bagRows[keyIndex][10].toString());
		    }
		    // An item with no use time is sent at once with the focus id. setCooldownFor(null)
		    // then takes the cooldown group from the selected slot's entry, so selectedSlot must
		    // already point at this slot.
		    if (useSeconds <= 0) {
			sendCommand(100663342,
				new StringBuffer().append(itemName).append(":").append(ActorManager.focus.id)
					.toString());
			setCooldownFor(null);
			return;
		    }
		    PacketHandler.getHero().pendingArgs = new StringBuffer()
			    .append("").append(",").append(itemName).toString();
		    PacketHandler.getHero().actionStart = GameScreen.now;
		    PacketHandler.getHero().actionDuration = useSeconds * 1000;
		    PacketHandler.getHero().setState((byte) 12);
		    PacketHandler.getHero().actionType = 4;
		} else {
		    GameCanvas.addLogEntry(GameUtil.strings[96], 5);
		}
		return;
	    }
	    if (slotType.equals("2")) {
		short shortcut = Short.parseShort(slotName);
		if (isDisabled() && slotReadyTimes[activeTab][slotIndex] > GameScreen.now) {
		    return;
		}
		// Shortcut numbers from 50 upward each trigger one built-in command. 59 to 62 step in
		// directions 0 to 3, only when no screen is open, and 56 attacks like fire.
		switch (shortcut) {
		    case 50:
			PacketHandler.getCanvas().handleCommand(new StringBuffer("bag"));
			PacketHandler.getUi().resetKeys();
			break;
		    case 51:
			PacketHandler.getUi().setPaused(false);
			sendCommand(50331650, null);
			PacketHandler.getUi().resetKeys();
			break;
		    case 52:
			PacketHandler.getCanvas().onSkillAction();
			PacketHandler.getUi().resetKeys();
			break;
		    case 53:
			PacketHandler.getUi().setPaused(false);
			sendCommand(150994948, null);
			PacketHandler.getUi().resetKeys();
			break;
		    case 54:
			PacketHandler.getCanvas().handleCommand(new StringBuffer("pop:/xml/task.xml"));
			PacketHandler.getUi().resetKeys();
			break;
		    case 55:
			PacketHandler.getUi().setPaused(false);
			startCharging();
			PacketHandler.getUi().resetKeys();
			break;
		    case 56:
			approachOrAttack();
			break;
		    case 57:
			PacketHandler.getCanvas().onCommand((byte) 1);
			break;
		    case 58:
			PacketHandler.getUi().setPaused(false);
			sendCommand(201326595, null);
			PacketHandler.getUi().resetKeys();
			break;
		    case 59:
		    case 60:
		    case 61:
		    case 62:
			if (PacketHandler.getUi().screen == null) {
			    startMove((byte) (shortcut - 59));
			}
			break;
		    case 63:
			PacketHandler.getUi().setPaused(false);
			sendCommand(218103808, null);
			PacketHandler.getUi().resetKeys();
			break;
		    case 64:
			PacketHandler.getUi().setPaused(false);
			sendCommand(603979792, null);
			PacketHandler.getUi().resetKeys();
			break;
		    case 65:
			PacketHandler.getCanvas().showSkills("/xml/skills.xml");
			break;
		    case 66:
			autoMode = !autoMode;
			break;
		    case 67:
			sendCommand(738197504, null);
			PacketHandler.getUi().setPaused(false);
			break;
		    case 68:
			{
			    // Cycle the focus through the team members that are in range
			    rotateIndex++;
			    if (rotateIndex >= 4) {
				rotateIndex = 0;
			    }
			    int index = 0;
			    for (int i = 0; i < 4; i++) {
				index = (i + rotateIndex) % 4;
				Actor member;
				if (teamMembers[index] != null && (member = ActorManager.findById(teamMembers[index].id)) != null
					&& ActorManager.isInRange((Unit) member, ActorManager.range)) {
				    ActorManager.setFocus((Unit) member);
				    faceTarget((Unit) member);
				    break;
				}
			    }
			    // rotateIndex ends on the member just focused, or on the last index tried when
			    // none is in range. Starting from 0, the order is 1, 2, 3, 0.
			    rotateIndex = (byte) index;
			    break;
			}
		    case 69:
			// Cycles displayMode through 0 to 3.
			GameCanvas.displayMode = (byte) (++GameCanvas.displayMode % 4);
			PacketHandler.getCanvas().needsRedraw = true;
			PacketHandler.getUi().nameScrollOffset = 0;
			PacketHandler.getUi().resetKeys();
			break;
		    case 100:
			if (companion != null) {
			    sendCommand(536870913, ":");
			} else {
			    sendCommand(536870912, ":");
			}
			PacketHandler.getUi().resetKeys();
			break;
		    default:
			break;
		}
		if (isDisabled()) {
		    for (int tab = 0; tab < slotTable.length; tab++) {
			for (int slot = 0; slot < 9; slot++) {
			    if (slotTable[activeTab][slotIndex].equals(slotTable[tab][slot])) {
				String entry;
				Painter.slotPart(entry = slotTable[tab][slot], 0);
				Painter.slotPart(entry, 1);
			    }
			}
		    }
		}
		return;
	    }
	    trySlotAction(slotIndex);
	}

	/**
	 * Mirrored sends the completion command at once, which carries false. Otherwise it starts a
	 * 3-second timed action of type 1 and announces it, and state 12 sends the completion with
	 * true when the timer runs out.
	 */
	public final void startCharging() {
		if (mirrored) {
			sendCommand(385875968, null);
		} else {
			actionStart = GameScreen.now;
			actionDuration = 3000;
			setState((byte) 12);
			actionType = 1;
			sendCommand(385875987, null);
		}
	}

	/**
	 * Starts a skill from a slot. With no charge time it announces the cast and fires at once.
	 * Otherwise it records the charge start and enters state 100. A category 0 skill aimed at
	 * another actor within reach also sets moveQueued, so basic attacks continue afterwards.
	 */
	private void trySlotAction(byte slotIndex) {
		if (tryStartSlot(slotIndex)) {
			this.selectedSlot = slotIndex;
			savedTab = activeTab;
			savedSlot = slotIndex;
			if (super.hitDuration == 0L) {
				sendCommand(117440516, null);
				executeSlot(activeTab, slotIndex);
			} else {
				super.hitStartTime = GameScreen.now;
				setState((byte) 100);
				sendCommand(117440516, null);
			}
			PacketHandler.getUi().resetKeys();
			Skill defaultSkill;
			if (currentSkill().category == 0 && ActorManager.focus != this
					&& ((defaultSkill = findSkill(defaultSkillName)) != null && inRange(defaultSkill, false)
							|| isTargetInRange())) {
				moveQueued = true;
			}
			retryAt = GameScreen.now + retryDelay;
			PacketHandler.getHero().pathWaiting = true;
		}
	}

	/**
	 * Starts a skill not taken from a slot. An instant cast goes back to state 0 through
	 * resetState right after firing, so it skips the state-11 recovery that executeSkill may set.
	 */
	private void startSkill(Skill skill) {
		if (tryStart(skill)) {
			if (super.hitDuration == 0L) {
				sendCommand(117440516, null);
				executeSkill(skill);
				resetState();
			} else {
				super.hitStartTime = GameScreen.now;
				setState((byte) 100);
				sendCommand(117440516, null);
			}
			PacketHandler.getUi().resetKeys();
		}
	}

	/**
	 * Fires a slot skill. Effects are chosen by kind: 0 on the hero, 1 and 4 on the focus, 2 and 3
	 * at the hero's or focus's world position (screen position plus camera). They are skipped for
	 * a no-target skill aimed at a role-1 focus. Power 0 returns to state 0, and a positive power
	 * enters state 11. Cooldowns come from startCooldown.
	 */
	private void executeSlot(byte tabIndex, byte slotIndex) {
	    this.activeTab = tabIndex;
	    this.selectedSlot = slotIndex;
	    Skill skill = findSkill(Painter.slotPart(slotTable[tabIndex][slotIndex], 1));
	    if (skill.needsTarget != 0 || ActorManager.focus == null
		    || ActorManager.focus.role != 1) {
		switch (skill.kind) {
		case 0:
		    Overlay.playEffect(this, skill.power, true);
		    break;
		case 1:
		    Overlay.playEffect(ActorManager.focus, skill.power, true);
		    break;
		case 2:
		    Overlay.triggerAt(getX()
			    + PacketHandler.getMap().cameraX, getY()
			    + PacketHandler.getMap().cameraY, skill.power,
			    true);
		    break;
		case 3:
		    Overlay.triggerAt(ActorManager.focus.getX()
			    + PacketHandler.getMap().cameraX, ActorManager.focus
			    .getY()
			    + PacketHandler.getMap().cameraY, skill.power, true);
		    break;
		case 4:
		    Overlay.playEffect(ActorManager.focus, skill.power, true);
		    break;
		default:
		    break;
		}
	    }
	    sendCommand(117440513, null);
	    if (skill.power == 0) {
		startCooldown();
		setState((byte) 0);
	    } else if (skill.power > 0) {
		startCooldown();
		actionStart = GameScreen.now;
		setState((byte) 11);
	    }
	    pushActionTimed(this, skill.category, skill.power > 0);
	    // A summon value shows a speech effect on the focus. Otherwise an aura of 0 plays on the
	    // focus, and other aura values play on every role-1 actor within 60 pixels of the origin
	    // (squared distance under 3600). The origin is the focus only for kind 3 skills aimed at
	    // another actor.
	    if (skill.summon >= 0) {
		if (ActorManager.focus.team != 100) {
		    showSpeech(skill.summon, skill.duration, ActorManager.focus);
		}
	    } else if (skill.aura >= 0 && skill.duration >= 0) {
		if (skill.aura == 0) {
		    if (ActorManager.focus.team != 100) {
			Overlay.playEffect(ActorManager.focus, skill.duration, true);
		    }
		} else {
		    Actor origin = this;
		    if (skill.kind == 2) {
			origin = this;
		    } else if (skill.kind == 3 && ActorManager.focus != this) {
			origin = ActorManager.focus;
		    }
		    for (int i = 0; i < ActorManager.actors.size(); i++) {
			Actor other;
			if ((other = (Unit) ActorManager.actors.elementAt(i)).role == 1
				&& GameUtil.square(origin.getX() - other.getX())
					+ GameUtil.square(origin.getY() - other.getY()) < 3600) {
			    Overlay.playEffect(other, skill.duration, true);
			}
		    }
		}
	    }
	}

	/**
	 * Same firing steps as executeSlot. Cooldowns are applied by skill name through
	 * applySkillCooldown, which covers default, team and heal casts that did not come from a slot.
	 */
	private void executeSkill(Skill skill) {
	    if (skill.needsTarget != 0 || ActorManager.focus == null
		    || ActorManager.focus.role != 1) {
		switch (skill.kind) {
		case 0:
		    Overlay.playEffect(this, skill.power, true);
		    break;
		case 1:
		    Overlay.playEffect(ActorManager.focus, skill.power, true);
		    break;
		case 2:
		    Overlay.triggerAt(getX()
			    + PacketHandler.getMap().cameraX, getY()
			    + PacketHandler.getMap().cameraY, skill.power,
			    true);
		    break;
		case 3:
		    Overlay.triggerAt(ActorManager.focus.getX()
			    + PacketHandler.getMap().cameraX, ActorManager.focus
			    .getY()
			    + PacketHandler.getMap().cameraY, skill.power, true);
		    break;
		case 4:
		    Overlay.playEffect(ActorManager.focus, skill.power, true);
		    break;
		default:
		    break;
		}
	    }
	    sendCommand(117440513, null);
	    if (skill.power == 0) {
		applySkillCooldown(skill);
		setState((byte) 0);
	    } else if (skill.power > 0) {
		applySkillCooldown(skill);
		actionStart = GameScreen.now;
		setState((byte) 11);
	    }
	    pushActionTimed(this, skill.category, skill.power > 0);
	    if (skill.summon >= 0) {
		if (ActorManager.focus.team != 100) {
		    showSpeech(skill.summon, skill.duration, ActorManager.focus);
		}
	    } else if (skill.aura >= 0 && skill.duration >= 0) {
		if (skill.aura == 0) {
		    if (ActorManager.focus.team != 100) {
			Overlay.playEffect(ActorManager.focus, skill.duration, true);
		    }
		} else {
		    Actor origin = this;
		    if (skill.kind == 2) {
			origin = this;
		    } else if (skill.kind == 3 && ActorManager.focus != this) {
			origin = ActorManager.focus;
		    }
		    for (int i = 0; i < ActorManager.actors.size(); i++) {
			Actor other;
			if ((other = (Unit) ActorManager.actors.elementAt(i)).role == 1
				&& GameUtil.square(origin.getX() - other.getX())
					+ GameUtil.square(origin.getY() - other.getY()) < 3600) {
			    Overlay.playEffect(other, skill.duration, true);
			}
		    }
		}
	    }
	}

	/**
	 * Returns the skill in the selected slot of the active tab, only for types 0 and 1, and null
	 * otherwise.
	 */
	private Skill currentSkill() {
		if (activeTab != -1 && selectedSlot != -1) {
			String value;
			String type = Painter.slotPart(value = slotTable[activeTab][selectedSlot], 0);
			String name = Painter.slotPart(value, 1);
			if (type.equals("0") || type.equals("1")) {
				return findSkill(name);
			}
		}
		return null;
	}
	
	
	
	private void clearCast() {
		super.hitStartTime = 0L;
		super.hitDuration = 0L;
	}
	
	
	
	/**
	 * Leaves only the cast, recovery and timed-action states, returning to idle and stopping
	 * auto-attack. Other states are left untouched.
	 */
	public final void resetState() {
		if (state == 100 || state == 11 || state == 12) {
			state = 0;
			setAction((byte) 0);
			clearCast();
			moveQueued = false;
		}
	}
	
	
	
	/**
	 * Mode 1 clears only movement, popups and tasks. Other modes also drop the name, tooltip,
	 * skills and all effect slots, and leave team mode.
	 */
	public final void reset(byte mode) {
		moveQueued = false;
		approachPending = false;
		super.popupKind = new byte[6];
		super.popupValue = new int[6];
		super.popupOffset = new byte[6];
		super.pathNodes.removeAllElements();
		super.moveQueue.removeAllElements();
		BagManager.clearTasks();
		if (mode == 1) {
			return;
		}
		super.tooltip = null;
		super.userName = null;
		skills = null;
		skillReadyTimes = null;
		int slotTotal = super.slotCount.length;
		for (int i = 0; i < slotTotal; i++) {
			super.slotCount[i] = 0;
			super.slotPower[i] = 0;
			super.slotExtra[i] = 0;
			super.slotTime[i] = 0L;
			clearEffect(i);
		}
		teamMode = false;
	}
	
	
	
	public final Door findDoorAt(short x, short y) {
		// Doors are looked for only when the hero stands on its target cell, not while walking.
		if (cellX == targetX && cellY == targetY) {
			byte doorCount = (byte) PacketHandler.getMap().effects.size();
			for (byte i = 0; i < doorCount; i++) {
				Door door;
				// Each door covers the 3x3 cells around it, clamped at the map edges: a door at
				// column 0 covers columns 0 and 1.
				int minX = (door = (Door) PacketHandler.getMap().effects.elementAt(i)).col - 1 < 0 ? door.col
						: door.col - 1;
				int maxX = door.col + 1 > PacketHandler.getMap().mapWidth - 1 ? door.col
						: door.col + 1;
				int minY = door.row - 1 < 0 ? door.row : door.row - 1;
				int maxY = door.row + 1 > PacketHandler.getMap().mapHeight - 1 ? door.row
						: door.row + 1;
				if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
					PacketHandler.getMap().lastDoorName = door.name;
					return door;
				}
			}
			return null;
		}
		return null;
	}
	
	
	
	/**
	 * Starts an item's cooldown group. A named item gets an entry of the form
	 * "3:name:::group:seconds", built from bag columns 8 and 9, so fields 4 and 5 parse like a
	 * slot. A null name uses the selected slot's entry. Every slot in any tab that shares a
	 * non-empty group then becomes ready that many seconds from now.
	 */
	public final void setCooldownFor(String bagItemName) {
		String entry;
		if (bagItemName != null) {
			// In team mode, every configured potion whose group string equals the used item's
			// group also gets its teamItemReady time. A name that is not one of the four falls
			// back to index 0.
			if (teamMode) {
				String[] itemName = new String[]{hpConfig[5], hpConfig[9], mpConfig[5], mpConfig[9]};
				short[] cooldownTimes = new short[4];
				String[] groups = new String[]{"", "", "", ""};
				for (int i = 0; i < BagManager.bagRows.length; i++) {
					if (BagManager.bagRows[i] != null) {
						for (int j = 0; j < itemName.length; j++) {
							if (BagManager.bagRows[i][1].toString().equals(itemName[j])) {
								groups[j] = BagManager.bagRows[i][8].toString();
								cooldownTimes[j] = Short.parseShort(BagManager.bagRows[i][9].toString());
							}
						}
					}
				}
				int found = 0;
				for (int i = 0; i < itemName.length; i++) {
					if (itemName[i].equals(bagItemName)) {
						found = i;
						break;
					}
				}
				for (int i = 0; i < groups.length; i++) {
					if (groups[i].equals(groups[found])) {
						teamItemReady[i] = GameScreen.now + cooldownTimes[i] * 1000;
					}
				}
				entry = new StringBuffer().append("3:").append(bagItemName).append(":::")
						.append(groups[found]).append(":").append(cooldownTimes[found]).toString();
			} else {
				String group = "";
				String seconds = "0";
				for (int i = 0; i < BagManager.bagRows.length; i++) {
					if (BagManager.bagRows[i] != null
							&& BagManager.bagRows[i][1].toString().equals(bagItemName)) {
						group = BagManager.bagRows[i][8].toString();
						seconds = BagManager.bagRows[i][9].toString();
						break;
					}
				}
				entry = new StringBuffer().append("3:").append(bagItemName).append(":::")
						.append(group).append(":").append(seconds).toString();
			}
		} else {
			entry = slotTable[activeTab][selectedSlot];
		}
		String entryType = Painter.slotPart(entry, 0);
		String cooldownGroup = Painter.slotPart(entry, 4);
		String secondsPart = Painter.slotPart(entry, 5);
		for (int i = 0; i < slotTable.length; i++) {
			for (int j = 0; j < 8; j++) {
				if (entryType.equals("3")) {
					String otherGroup = Painter.slotPart(slotTable[i][j], 4);
					if (!cooldownGroup.equals("") && cooldownGroup.equals(otherGroup)) {
						short cooldownSeconds = 0;
						if (!secondsPart.equals("")) {
							cooldownSeconds = Short.parseShort(secondsPart);
						}
						slotReadyTimes[i][j] = GameScreen.now + cooldownSeconds * 1000;
					}
				}
			}
		}
	}
	
	
	
	/**
	 * For a named item outside team mode this is always ready. In team mode it checks the potion's
	 * teamItemReady slot, falling back to index 0 for an unknown name. Without a name it checks
	 * the slot's own ready time.
	 */
	private boolean isTeamSlotReady(String bagItemName, int slotIndex) {
		if (bagItemName != null) {
			if (teamMode) {
				String[] itemName = new String[]{hpConfig[5], hpConfig[9], mpConfig[5], mpConfig[9]};
				int idx = 0;
				for (int i = 0; i < itemName.length; i++) {
					if (itemName[i].equals(bagItemName)) {
						idx = i;
						break;
					}
				}
				if (teamItemReady[idx] <= GameScreen.now) {
					return true;
				}
				return false;
			}
			return true;
		}
		String entry;
		Painter.slotPart(entry = slotTable[activeTab][slotIndex], 0);
		Painter.slotPart(entry, 1);
		if (slotReadyTimes[activeTab][slotIndex] <= GameScreen.now) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Applies the selected slot's cooldown. A skill slot starts the shared recovery (except
	 * category 2), and every slot whose entry string equals the selected one gets now plus the
	 * skill's delay. The same time goes to skillReadyTimes. An item slot instead starts its group:
	 * a group with 30 seconds makes all its slots ready now + 30000.
	 */
	private void startCooldown() {
		String entry;
		String slotType = Painter.slotPart(entry = slotTable[activeTab][selectedSlot], 0);
		String slotName = Painter.slotPart(entry, 1);
		String group = Painter.slotPart(entry, 4);
		String secondsPart = Painter.slotPart(entry, 5);
		if (slotType.equals("0") || slotType.equals("1")) {
			Skill skill;
			if ((skill = findSkill(slotName)) != null && skill.category != 2) {
				busyUntil = GameScreen.now + actionDelay;
			}
		}
		for (int i = 0; i < slotTable.length; i++) {
			for (int j = 0; j < 8; j++) {
				if (!slotType.equals("0") && !slotType.equals("1")) {
					if (slotType.equals("3")) {
						String otherGroup = Painter.slotPart(slotTable[i][j], 4);
						if (!group.equals("") && group.equals(otherGroup)) {
							short cooldownSeconds = 0;
							if (!secondsPart.equals("")) {
								cooldownSeconds = Short.parseShort(secondsPart);
							}
							slotReadyTimes[i][j] = GameScreen.now + cooldownSeconds * 1000;
						}
					}
				} else if (slotTable[activeTab][selectedSlot].equals(slotTable[i][j])) {
					slotReadyTimes[i][j] = skillReadyTimes[indexOfSkill(slotName)] = GameScreen.now
							+ findSkill(slotName).delay * 1000;
				}
			}
		}
	}
	
	
	
	/**
	 * Applies a named skill's cooldown to every timer tied to that name: the shared recovery, the
	 * default, heal and partner timers, the team list, and every skill slot naming it in any tab.
	 * A delay of 5 gives now + 5000 on each.
	 */
	private void applySkillCooldown(Skill skill) {
		if (skill.category != 2) {
			busyUntil = GameScreen.now + actionDelay;
		}
		if (skill.name.equals(defaultSkillName)) {
			cooldownEnd = GameScreen.now + skill.delay * 1000;
		}
		if (skill.name.equals(hpConfig[2])) {
			hpSkillReady = GameScreen.now + skill.delay * 1000;
		}
		if (skill.name.equals(partnerSkillName)) {
			partnerCooldown = GameScreen.now + skill.delay * 1000;
		}
		for (int i = 0; i < teamSkillNames.length; i++) {
			if (skill.name.equals(teamSkillNames[i])) {
				teamSkillTimes[i] = GameScreen.now + skill.delay * 1000;
			}
		}
		
		for (int i = 0; i < slotTable.length; i++) {
			for (int j = 0; j < 8; j++) {
				String slotType = Painter.slotPart(slotTable[i][j], 0);
				String slotName;
				if ((slotName = Painter.slotPart(slotTable[i][j], 1)).equals(skill.name)
						&& (slotType.equals("0") || slotType.equals("1"))) {
					slotReadyTimes[i][j] = skillReadyTimes[indexOfSkill(slotName)] = GameScreen.now + findSkill(slotName).delay * 1000;
				}
			}
		}
	}
	
	
	
	/**
	 * Rebuilds slot timers from skill timers. Without skill times every slot becomes ready now.
	 * Otherwise skill slots copy their skill's time and other slots become ready now. A skill slot
	 * whose skill is unknown keeps its old time.
	 */
	public final void resetCooldowns() {
		if (skillReadyTimes == null) {
			for (int i = 0; i < slotReadyTimes.length; i++) {
				int slotTotal = slotReadyTimes[i].length;
				for (int j = 0; j < slotTotal; j++) {
					slotReadyTimes[i][j] = GameScreen.now;
				}
			}
		} else {
			int tabCount = slotTable.length;
			for (int i = 0; i < tabCount; i++) {
				int slotTotal = slotTable[i].length;
				for (int j = 0; j < slotTotal; j++) {
					String value;
					String slotType = Painter
							.slotPart(value = slotTable[i][j], 0);
					String slotName = Painter.slotPart(value, 1);
					if (slotType.equals("0") || slotType.equals("1")) {
						if (skillReadyTimes != null) {
							int index;
							if ((index = indexOfSkill(slotName)) >= 0) {
								slotReadyTimes[i][j] = skillReadyTimes[index];
							}
						} else {
							slotReadyTimes[i][j] = GameScreen.now;
						}
					} else {
						slotReadyTimes[i][j] = GameScreen.now;
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Copies one skill's ready time into every slot naming it. With no skill timers loaded, every
	 * slot becomes ready now instead.
	 */
	public final void refreshCooldowns(String skillName) {
		for (int i = 0, tabCount = slotTable.length; i < tabCount; i++) {
			int slotTotal = slotTable[i].length;
			for (int j = 0; j < slotTotal; j++) {
				int index;
				if (skillReadyTimes != null) {
					if ((index = indexOfSkill(skillName)) >= 0 && skillName.equals(Painter.slotPart(slotTable[i][j], 1))) {
						slotReadyTimes[i][j] = skillReadyTimes[index];
					}
				} else {
					slotReadyTimes[i][j] = GameScreen.now;
				}
			}
		}
	}
	
	
	
	private static boolean isDisabled() {
		return false;
	}
	
	
	
	/**
	 * Builds and sends one packet: the command number, then either the given argument string or
	 * fields chosen by command. Commands not listed below carry only the number.
	 */
	public final void sendCommand(int command, String argument) {
		DataReader packet;
		(packet = new DataReader()).writeInt(command);
		if (argument == null) {
			switch (command) {
				case 33554433:
					packet.writeString(PacketHandler.getMap().lastDoorName);
					break;
				case 50331648:
					packet.writeShort(x);
					packet.writeShort(y);
					break;
				case 50331655:
					{
						int length = PacketHandler.getUi().commandArgs.length;
						for (int i = 1; i < length; i++) {
							packet.writeString(PacketHandler.getUi().commandArgs[i]);
						}
						break;
					}
				case 50331657:
					packet.writeShort(PacketHandler.getHero().pendingCellX);
					packet.writeShort(PacketHandler.getHero().pendingCellY);
					packet.writeShort(PacketHandler.getHero().mapRow);
					packet.writeShort(PacketHandler.getHero().mapCol);
					PacketHandler.getHero().pathDirty = true;
					break;
				case 83886080:
					if (ActorManager.focus != null) {
						packet.writeLong(ActorManager.focus.id);
					}
					break;
				case 83886081:
					packet.writeBoolean(!isHidden);
					break;
				case 83886082:
					if (ActorManager.focus != null) {
						packet.writeLong(ActorManager.focus.id);
					}
					break;
				case 100663320:
					packet.writeLong(pendingTargetId);
					break;
				case 100663321:
					packet.writeByte(pendingCommand);
					break;
				// Resolves the skill the same way the charge in tick does. It also clears the
				// saved slot, so the next cast resolves to the default skill unless a slot is
				// chosen again.
				case 117440513:
					if (ActorManager.focus != null) {
						Skill skill = null;
						if (teamMode) {
							skill = findSkill(currentSkillName);
						}
						if (skill == null) {
							if (savedTab == -1 && savedSlot == -1) {
								skill = findSkill(defaultSkillName);
							} else {
								skill = currentSkill();
								savedTab = -1;
								savedSlot = -1;
							}
						}
						if (skill != null) {
							packet.writeString(skill.name);
							packet.writeLong(ActorManager.focus.id);
						}
					}
					break;
				case 117440516:
					if (ActorManager.focus != null) {
						Skill skill = null;
						if (teamMode) {
							skill = findSkill(currentSkillName);
						}
						if (skill == null) {
							if (savedTab == -1 && savedSlot == -1) {
								skill = findSkill(defaultSkillName);
							} else {
								skill = currentSkill();
							}
						}
						// No resolvable skill leaves the hero idle, and the packet still goes out
						// with just the number.
						if (skill == null) {
							resetState();
						} else {
							packet.writeString(skill.name);
							packet.writeLong(ActorManager.focus.id);
						}
					}
					break;
				case 117440522:
					{
						Skill skill = PacketHandler.getHero().currentSkill();
						if (skill == null) {
							skill = findSkill(defaultSkillName);
						}
						packet.writeString(skill.name);
						break;
					}
				case 201326599:
					if (ActorManager.focus != null) {
						PacketHandler.getUi().setPaused(false);
						packet.writeLong(ActorManager.focus.id);
					}
					break;
				case 201326600:
					if (ActorManager.focus != null) {
						packet.writeLong(ActorManager.focus.id);
					}
					break;
				case 201326601:
					packet.writeLong(ActorManager.focus.id);
					break;
				case 385875968:
					if (mirrored) {
						packet.writeBoolean(false);
					} else {
						packet.writeBoolean(true);
					}
					break;
				case 536870926:
					if (ActorManager.focus != null) {
						packet.writeLong(ActorManager.focus.id);
					}
					break;
				case 738197504:
					// The flag is true when team mode is currently off. Only then are the four
					// settings added.
					packet.writeBoolean(!teamMode);
					if (!teamMode) {
						packet.writeString(extraSettings[1]);
						packet.writeString(extraSettings[3]);
						packet.writeString(extraSettings[4]);
						packet.writeString(extraSettings[6]);
					}
					break;
				default:
					break;
			}
		} else {
			packet.writeString(argument);
		}
		PacketHandler.send(packet.toByteArray());
		// The buffer is finished only after its bytes have been handed to PacketHandler.send.
		packet.finish();
	}
	
	
	
	/**
	 * Draws the title (when present and view setting 4 is 0), a side icon, the name and a centered
	 * row of status icons above the sprite. The side icon shifts right by half the title's width,
	 * and the name uses a different fixed color while hidden.
	 */
	public final void drawNameTag(Graphics g) {
		int titleWidth;
		if (super.title != null && PacketHandler.getCanvas().viewSettings[4] == 0) {
			titleWidth = GameScreen.font.stringWidth(super.title);
			Painter.drawText(
					g,
					super.title,
					getX() - 7,
					getY() - heightOffset - 15
							- (26 - GameScreen.lineHeight) / 2,
					0,
					nameColor, Graphics.TOP | Graphics.HCENTER);
		} else {
			titleWidth = 0;
		}
		if (side == 0) {
			GameCanvas.sharedPainter.drawIcon(g, 326, getX() + titleWidth / 2 - 7, getY()
					- heightOffset - 15, 0);
		} else {
			GameCanvas.sharedPainter.drawIcon(g, 327, getX() + titleWidth / 2 - 7, getY()
					- heightOffset - 15, 0);
		}
		int nameTextColor = 22781;
		if (isHidden) {
			nameTextColor = 16742400;
		}
		Painter.drawText(
				g,
				userName,
				getX(),
				getY() - heightOffset - 15
						- (26 - GameScreen.lineHeight) / 2 - GameScreen.lineHeight, 0,
				nameTextColor, Graphics.TOP | Graphics.HCENTER);
		if (icons != null) {
			for (int i = 0; i < icons.length; i++) {
				if (icons[i] > 0) {
					int iconW = Painter.iconWidth(icons[i]);
					int iconH = Painter.measureIcon(icons[i]);
					GameCanvas.sharedPainter.drawIcon(
							g,
							icons[i],
							getX() - icons.length * iconW / 2 + i * iconW,
							getY() - heightOffset - 15
									- (26 - GameScreen.lineHeight) / 2 - GameScreen.lineHeight - iconH, 0);
				}
			}
		}
	}
	
	
	
	private void clearAutoFlag() {
		autoMode = false;
	}
	
	
	
	/**
	 * Queues one "x,y" point from the server for path following and clears pathDirty.
	 */
	public final void addWaypoint(String rawPoint) {
		String[] coords = GameUtil.splitTokens(rawPoint, ',');
		short[] pos = new short[]{Short.parseShort(coords[0]), Short.parseShort(coords[1])};
		super.moveQueue.addElement(pos);
		pathDirty = false;
		PacketHandler.getUi().resetKeys();
	}
	
	
	
	/**
	 * Recenters the camera on the new position after moving, marking it dirty first so it redraws.
	 */
	public final void setPosition(int mapX, int mapY, boolean skipSound) {
		super.setPosition(mapX, mapY, skipSound);
		PacketHandler.getMap().camera.dirty = true;
		PacketHandler.getMap().centerOnHero();
	}
}
