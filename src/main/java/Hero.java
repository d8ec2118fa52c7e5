/*
 * Models a map character, either the player or a non-player hero, that owns five Unit slots, a
 * hand of five card pairs and thirty spell pairs. readFrom builds a hero from a tagged definition
 * stream and allocates the arrays, so it must run before any other method; restore and save then
 * persist its state in one matching field order. On the map, update, runScript and the draw
 * methods handle meeting the player, speech bubbles and information panels. In a battle, spawn
 * creates the body sprite from the selected unit; think, steerBy, engage, tryRetreat and aimAt
 * move it, collide resolves hits, and setOutcome with addStats awards the gains. buildMenuItems
 * lists the holdings for trading, and takeItem and giveItem move them between heroes with
 * experience as the price.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Sprite {

	/**
	 * Position in the message and script sequence of runScript, which advances it by one each time
	 * it fires; it is saved and restored.
	 */
	public int scriptStep = 0;

	/**
	 * Counts down once per update; while it is zero or more, super.update is skipped so the hero
	 * holds still. It is set to 10 when the player comes close, and to a random pause after long
	 * wandering.
	 */
	public int chaseTimer = 0;

	/**
	 * Decremented in update; runScript acts only after it drops below zero, and resetTimer sets it
	 * back to 10.
	 */
	public int actionTimer = 0;

	/**
	 * When positive, draw decrements it and hides every frame on which the new value is even,
	 * making the hero blink.
	 */
	public int skipCounter = -1;

	public String name;

	/**
	 * Image id of the portrait shown by drawInfo, or -1 for no portrait.
	 */
	public int nameId;

	/**
	 * Kept equal to battlePower / 50 by readFrom and addStats, so battlePower 250 gives rank 5.
	 */
	public int rank = 1;

	/**
	 * Uses the rank initialiser above, so a new hero starts at 50; addStats caps it at 500.
	 */
	public int battlePower = rank * 50;

	/**
	 * Also serves as currency: takeItem subtracts an item's price from the buyer and giveItem adds
	 * it to the seller.
	 */
	public int experience = 0;

	/**
	 * Index 0..4 into slots of the unit that fights and is shown.
	 */
	public byte selectedSlot = 0;

	/**
	 * Even index 0..8 into handCards, pointing at the id byte of the current card pair.
	 */
	public byte cardCursor = 0;

	/**
	 * spellCards index of the last pair found by applyCard, or -1 when the last search found none;
	 * the next search continues after it.
	 */
	public byte lastIndex;

	/**
	 * Five units. transferSlot moves the last unit into any hole it makes, so filled slots stay at
	 * the front.
	 */
	public Unit[] slots;

	/**
	 * Battle sprite created by spawn; its position and velocity use 8 fractional bits, so pixel x
	 * is posX >> 8.
	 */
	public Sprite body;

	/**
	 * Five pairs of (card id, uses left), with -1 marking a free pair. Loaded cards start with 3
	 * uses and advanceCard spends them.
	 */
	private byte[] handCards;

	/**
	 * Thirty pairs of (kind 0..2, value), with -1 marking a free pair.
	 */
	private byte[] spellCards;

	/**
	 * Indices into GameCanvas.infoStrings, shown one per runScript call in order.
	 */
	private byte[] messageIds = null;

	/**
	 * Script steps whose message bubble is drawn over the player instead of this hero.
	 */
	private byte[] playerSteps = null;

	/**
	 * Script ids passed to Game.startScript, read as unsigned bytes.
	 */
	private byte[] scriptIds = null;

	/**
	 * Percent chance, on each decision in think, first to aim at the player and then separately to
	 * attack.
	 */
	private byte hitChance = 20;

	/**
	 * think resets moveTimer to 2 plus a random value in 0..turnDelay-1, so it must be nonzero.
	 */
	private byte turnDelay = 5;

	/**
	 * Distance in pixels, shifted into fixed point before it is compared with the body gap in
	 * think.
	 */
	private byte attackRange = 50;

	/**
	 * Experience from the last setOutcome, shown by drawInfo after a battle.
	 */
	private int gainedExperience;

	/**
	 * Battle power from the last setOutcome, shown by drawInfo after a battle.
	 */
	private int gainedPower;

	/**
	 * Frame on which engage last started a charge, or Integer.MAX_VALUE when none is pending. In
	 * collide, the hero with the smaller value is the attacker.
	 */
	private int lastTick;

	/**
	 * Frames left until the next decision of a non-player hero in think.
	 */
	private byte moveTimer;

	/**
	 * Mass of the selected unit shifted left by 8, used by collide to share velocities.
	 */
	private int mass;

	/**
	 * True unless tag 13 says otherwise. It selects which closing messages runScript picks, and
	 * setOutcome gives away a unit after a loss only when the opponent has it set.
	 */
	public boolean canSpeak;

	/**
	 * Ranks paired by index with levelActions. When rank reaches one, its script starts and the
	 * entry becomes 127, which a rank capped at 10 never reaches, so it fires once.
	 */
	private byte[] levelThresholds;

	private byte[] levelActions;

	/**
	 * Set by steer; while true, update skips the meeting logic and just runs the sprite.
	 */
	public boolean isBlocked;

	/**
	 * Set when the player comes within 25 pixels and cleared when the player is 30 or more away.
	 */
	public boolean isNear;

	/**
	 * Ids recorded by learn and shared by all heroes; -1 marks a free entry and learn grows the
	 * array by three when it is full.
	 */
	public static byte[] knownIds = { -1, -1, -1, -1, -1 };

	private final int maxSlots = 8;

	/**
	 * Split points for the 0..99 roll in think: 0..50 charges ahead, 51..80 charges the player and
	 * 81..99 tries to retreat.
	 */
	private static final byte[] thresholds = { 50, 30 };

	/**
	 * Velocity added each frame in think while knockbackTimer is positive; aimAt and engage set
	 * it.
	 */
	private int knockX;

	private int knockY;

	/**
	 * Decremented by think; while positive the push in knockX/knockY continues and steerBy and
	 * engage are ignored, and the AI decides again only once it is below zero.
	 */
	private int knockbackTimer;

	/**
	 * Damage of the selected unit right after spawn, the base for the one-third retreat check.
	 */
	private int maxHealth;

	/**
	 * Limits retreat to once per spawn.
	 */
	private boolean hasFled;

	/**
	 * Makes both attack factors 2 in collide when this hero strikes while retreating.
	 */
	public boolean isRetreating;

	/**
	 * Set when engage charges a target; makes the second attack factor 2 in collide.
	 */
	private boolean isPushed;

	// Compared against AppConstants.keys at the start of each method
	public static int stateKeyA = 29341;

	public static int stateKeyB = 29602;

	public static int stateKeyC = 61411;

	public static int stateKeyD = 33774;

	public static int stateKeyE = 51431;

	public static int stateKeyF = 36217;

	/**
	 * Leaves all arrays null; readFrom allocates them.
	 */
	public Hero() {
	}

	/**
	 * Reads the name and portrait, then a count of tagged entries, each tag byte followed by its
	 * value. The arrays are allocated before clearSlots, which writes to them. After the entries,
	 * the Sprite part of the record is read by super.readFrom, so it follows the hero entries in
	 * the stream.
	 */
	public final void readFrom(DataInputStream receiver) throws IOException {
		if (stateKeyD == AppConstants.keys[11]) {
			name = receiver.readUTF();
			nameId = receiver.readByte();
			// -1 stays as no portrait; any other stored id is shifted by 7 to get the image id.
			if (nameId != -1) {
				nameId += 7;
			}
			canSpeak = true;
			slots = new Unit[5];
			handCards = new byte[10];
			spellCards = new byte[60];
			clearSlots();
			// Runs once per entry: a count of 3 gives three passes, and a count of zero or less
			// gives none.
			for (short entries = receiver.readShort(); --entries >= 0;) {
				switch (receiver.readByte()) {
					case 0:
						// Power is stored in tens. For example, a byte of 25 gives battlePower 250 and
						// rank 5.
						battlePower = receiver.readByte() * 10;
						rank = battlePower / 50;
						break;
					case 1:
						// A rank-only entry derives power from it, so rank 4 gives 200.
						rank = receiver.readByte();
						battlePower = rank * 50;
						break;
					case 2:
						experience = receiver.readShort();
						break;
					case 3:
						// The value is read and dropped only to keep the stream aligned with the
						// next tag.
						receiver.readShort();
						break;
					case 4:
						// Each byte is a unit type; count must not exceed the five slots.
						short count = receiver.readShort();

						for (int i = 0; i < count; ++i) {
							slots[i] = new Unit(receiver.readByte());
						}
						break;
					case 5:
						count = receiver.readShort();

						for (int i = 0; i < count; ++i) {
							// Each card id fills an even index, and its uses are set to 3.
							handCards[i << 1] = receiver.readByte();
							handCards[(i << 1) + 1] = 3;
						}
						break;
					case 6:
						count = receiver.readShort();
						// Raw (kind, value) bytes; count is a byte count of at most 60.
						receiver.readFully(spellCards, 0, count);
						break;
					case 7:
						messageIds = new byte[receiver.readShort()];
						receiver.readFully(messageIds);
						break;
					case 8:
						playerSteps = new byte[receiver.readShort()];
						receiver.readFully(playerSteps);
						break;
					case 9:
						scriptIds = new byte[receiver.readShort()];
						receiver.readFully(scriptIds);
						break;
					case 10:
						hitChance = receiver.readByte();
						break;
					case 11:
						turnDelay = receiver.readByte();
						break;
					case 12:
						attackRange = receiver.readByte();
						break;
					case 13:
						canSpeak = receiver.readBoolean();
						break;
					case 14:
						levelThresholds = new byte[receiver.readShort()];
						receiver.readFully(levelThresholds);
						break;
					case 15:
						levelActions = new byte[receiver.readShort()];
						receiver.readFully(levelActions);
						break;
					case 16:
						// Tag 16 carries one byte that is read and not kept. Tags outside 0..16
						// read no payload.
						receiver.readByte();
				}
			}
			super.readFrom(receiver);
		}

	}

	/**
	 * Empties all five slots and marks every hand and spell byte -1, so both the ids and the
	 * counts read as free.
	 */
	public final void clearSlots() {
		if (stateKeyB == AppConstants.keys[9]) {
			int i;
			for (i = 0; i < 5; ++i) {
				this.slots[i] = null;
			}

			for (i = 0; i < this.handCards.length; ++i) {
				this.handCards[i] = -1;
			}

			for (i = 0; i < this.spellCards.length; ++i) {
				this.spellCards[i] = -1;
			}
		}

	}

	/**
	 * Counts pairs whose first byte is not -1, stepping two bytes at a time; the pairs need not be
	 * packed. Ten hand bytes with ids at 0 and 4 give 2.
	 */
	private final byte countFilled(byte[] pairs) {
		byte count;
		if (stateKeyA == AppConstants.keys[8]) {
			int length = pairs.length;
			count = 0;
			for (int i = 0; i < length; i += 2) {
				if (pairs[i] != -1) {
					++count;
				}
			}
		} else {
			count = 0;
		}

		return count;
	}

	/**
	 * For non-player heroes, ties movement to the player's distance, measured per axis. Within 30
	 * pixels the hero stops by setting chaseTimer; within 25 it also switches to animation 1 and
	 * names itself Game.opponent. When far away and idle for more than 70 updates, it may pause
	 * again.
	 */
	public final void update() {
		if (stateKeyD == AppConstants.keys[11]) {
			if (!active) {
				return;
			}

			if (isBlocked) {
				super.update();
			} else {
				if (this != Game.player) {
					int dx = Math.abs(posX - Game.player.posX);
					int dy = Math.abs(posY - Game.player.posY);
					if (dx < 30 && dy < 30) {
						chaseTimer = 10;
						if (dx < 25 && dy < 25) {
							if (animIndex != 1) {
								setAnimation(1, false);
								isNear = true;
							}

							// super.update runs to advance the animation, and the position is put
							// back so the hero does not drift while facing the player.
							int savedX = posX;
							int savedY = posY;
							super.update();
							posX = savedX;
							posY = savedY;
							Game.opponent = this;
						}
					} else {
						isNear = false;
						if (chaseTimer < -70) {
							setAnimation(0, false);
							// Taking the low 8 bits gives 0..255, so a pause starts with odds of
							// 40 in 256 per update and lasts 15..30 updates.
							if ((random.nextInt() & 255) < 40) {
								chaseTimer = 15 + (random.nextInt() & 15);
							}
						}
					}
				}

				// Both timers tick only when isBlocked is false, so blocking freezes runScript's
				// delay as well.
				--actionTimer;
				--chaseTimer;
				if (chaseTimer < 0) {
					super.update();
				}
			}
		}

	}

	/**
	 * Returns false without drawing for an inactive or dead hero, or on hidden blink frames. With
	 * skipCounter 4, calls show, hide, show and hide, and later calls draw normally.
	 */
	public final boolean draw(int x, int y) {
		if (stateKeyB == AppConstants.keys[9]) {
			if (active && alive) {
				if (skipCounter > 0) {
					if (--skipCounter % 2 == 0) {
						return false;
					}
				}

				return super.draw(x, y);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sets the velocity and picks the walking animation from the signs: a horizontal move picks 4
	 * and sets forcedDirection to 1 for positive dx or 3 for negative dx; a vertical move
	 * overrides this with 2 or 3; no move picks 0.
	 */
	public final void steer(int dx, int dy, boolean brake) {
		if (stateKeyB == AppConstants.keys[9]) {
			isBlocked = brake;
			// With no motion, the brake flag is dropped so update resumes its meeting logic.
			if (dx == 0 && dy == 0) {
				isBlocked = false;
			}

			int animIdx = 0;
			if (dx > 0) {
				animIdx = 4;
				forcedDirection = 1;
			} else if (dx < 0) {
				animIdx = 4;
				forcedDirection = 3;
			}
			if (dy > 0) {
				animIdx = 2;
			} else if (dy < 0) {
				animIdx = 3;
			}
			setVelocity(dx, dy);
			// The animation is set only when it changes, so holding a direction does not restart
			// it each frame.
			if (animIndex == -1 || animIdx != animIndex) {
				setAnimation(animIdx, false);
			}

		}
	}

	/**
	 * The player's panel sits top-left and grows downward; another hero's sits at the bottom-right
	 * with anchor BOTTOM|RIGHT and a negated line height, so its lines stack upward. margin holds
	 * the y of the first line and tx its x.
	 */
	public final void drawInfo() {
		if (stateKeyF == AppConstants.keys[13]) {
			int anchor = 0;
			int margin = 5;
			int tx = 0;
			int lineH = GMIDlet.getLineHeight(2);
			int iconH = 0;
			if (nameId != -1) {
				iconH = GMIDlet.imageHeight(nameId);
				tx = GMIDlet.imageWidth(nameId) + 5;
			}

			if (Game.player == this) {
				GMIDlet.drawRegion(nameId, 0, 0);
				GMIDlet.drawText(1, name, 0, iconH - 1, 0);
			} else {
				int nameH = GMIDlet.getLineHeight(1);
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
				int showY = Game.viewHeight;
				lineH *= -1;
				if (nameId != -1) {
					tx = Game.viewWidth - GMIDlet.imageWidth(nameId);
					GMIDlet.drawRegion(nameId, tx, showY - iconH - nameH + 3);
					GMIDlet.drawText(1, name, Game.viewWidth, showY, Graphics.BOTTOM | Graphics.RIGHT);
					margin = showY - (nameH + 5);
				} else {
					tx = Game.viewWidth;
					GMIDlet.drawText(1, name, tx, showY, Graphics.BOTTOM | Graphics.RIGHT);
					// Without a portrait, three digit heights stand in for the icon height used to
					// centre the number in state 3.
					iconH = GMIDlet.imageHeight(4) * 3;
					margin = showY - nameH;
				}
				tx -= 5;
			}

			switch (Game.gameState) {
				// Shows the selected unit's damage as a number beside a label; both layouts centre
				// it vertically with (iconH - digitH) >> 1, and this case expects the selected
				// slot to hold a unit.
				case 3: {
					int digitH = GMIDlet.imageHeight(4);
					int textY;
					int shiftX;
					if (anchor == 0) {
						textY = iconH - digitH >> 1;
						shiftX = GMIDlet.imageWidth(4) / 10 * 3;
					} else {
						textY = margin - (iconH - digitH >> 1);
						shiftX = 0 - GMIDlet.measureText(2, GameCanvas.menuStrings[19]);
					}

					GMIDlet.drawNumber(4, this.slots[this.selectedSlot].damage, 3, tx + shiftX, textY, -8, true);
					GMIDlet.drawText(2, GameCanvas.menuStrings[19], tx + shiftX, textY + digitH, Graphics.BOTTOM | Graphics.LEFT);
					return;
				}
				case 4:
				case 5:
					// The player's gains are skipped on every fourth frame, so they flash.
					if (Game.player == this && Game.frameCount % 4 == 0) {
						break;
					}
					GMIDlet.drawText(3, new StringBuffer().append('+').append(gainedExperience).append(" ").append(GameCanvas.texts[10]).toString(), tx, margin, anchor);
					GMIDlet.drawText(3, new StringBuffer().append('+').append(gainedPower).append('(').append(battlePower).append(") ").append(GameCanvas.menuStrings[7]).toString(), tx, margin + lineH, anchor);
					return;
				default:
					GMIDlet.drawText(2, (new StringBuffer()).append(GameCanvas.texts[28]).append(" ").append(rank).toString(), tx, margin, anchor);
					// The unit name is drawn only when the selected slot holds a unit.
					if (this.selectedSlot < this.slots.length && this.slots[this.selectedSlot] != null) {
						GMIDlet.drawText(2, this.slots[this.selectedSlot].name, tx, margin + lineH, anchor);
					}
			}
		}

	}

	/**
	 * Scans the spell kinds for 0, 1 and 2. The loop stops early only at an entry that is none of
	 * them, such as -1, after all three were found. The flags and whether there is more than one
	 * unit to cycle are passed to the unit's drawDetails, and the name and experience are drawn at
	 * the y it returns.
	 */
	public final void drawUnitSheet(byte row) {
		if (stateKeyE == AppConstants.keys[12]) {
			byte anchor = Graphics.TOP | Graphics.RIGHT;
			boolean hasType0 = false;
			boolean hasType1 = false;
			boolean hasType2 = false;

			for (int i = 0; i < this.spellCards.length; i += 2) {
				if (this.spellCards[i] == 0) {
					hasType0 = true;
				} else if (this.spellCards[i] == 1) {
					hasType1 = true;
				} else if (this.spellCards[i] == 2) {
					hasType2 = true;
				} else if (hasType0 && hasType1 && hasType2) {
					break;
				}
			}

			int y = this.slots[this.selectedSlot].drawDetails(row, this.countSlots() > 1, hasType0, hasType1, hasType2);
			GMIDlet.drawText(3, new StringBuffer().append(this.name).append(" ").append(this.experience).toString(), Game.viewWidth, y, anchor);
		}

	}

	/**
	 * Draws the unit picker, with side arrows when more than one unit exists, then the current
	 * card, with arrows when more than one card exists, and its uses left. handCards[cardCursor]
	 * must not be -1 because it indexes Unit.names3.
	 */
	public final void drawCardStage(int y) {
		if (stateKeyE == AppConstants.keys[12]) {
			int centerX = (Game.viewWidth >> 1);
			int arrowW = GMIDlet.imageWidth(3);
			int arrowH = GMIDlet.imageHeight(3);

			byte anchor = Graphics.TOP | Graphics.HCENTER;
			GMIDlet.drawText(0, this.slots[this.selectedSlot].name, centerX, y, anchor);
			y += GMIDlet.getLineHeight(0);
			GMIDlet.drawFrame(10, Game.viewWidth - Game.iconWidth >> 1, y, 6, 1, this.slots[this.selectedSlot].typeIndex, 0);
			if (this.countSlots() > 1) {
				GMIDlet.drawFrame(3, (Game.viewWidth - Game.iconWidth >> 1) - arrowW, y + (Game.iconHeight - arrowH >> 1), 2, 1, 0, 0);
				GMIDlet.drawFrame(3, (Game.viewWidth - Game.iconWidth >> 1) + (arrowW >> 1) + Game.iconWidth, y + (Game.iconHeight - arrowH >> 1), 2, 1, 1, 0);
			}

			y += Game.iconHeight + GMIDlet.getLineHeight(1);
			byte card = this.handCards[this.cardCursor];
			GMIDlet.drawText(0, Unit.names3[card], centerX, y, anchor);
			if (this.countFilled(this.handCards) > 1) {
				GMIDlet.drawFrame(3, Game.viewWidth - arrowW >> 1, y - arrowH, 1, 2, 0, 0);
				GMIDlet.drawFrame(3, Game.viewWidth - arrowW >> 1, y + (arrowH >> 1) + GMIDlet.getLineHeight(0) + GMIDlet.getLineHeight(2), 1, 2, 0, 1);
			}

			y += GMIDlet.getLineHeight(0);
			GMIDlet.drawText(3, new StringBuffer().append(GameCanvas.menuStrings[20]).append(this.handCards[this.cardCursor + 1]).toString(), centerX, y, anchor);
		}

	}

	/**
	 * Steps through slots 0..4 with wrap-around until it finds a unit. With units at 0 and 3 and
	 * slot 0 selected, a forward call passes 1 and 2 and stops at 3; if no other slot is filled,
	 * it stops back at the start.
	 */
	public final void cycleSlot(boolean forward) {
		if (stateKeyA == AppConstants.keys[8]) {
			byte start = this.selectedSlot;

			do {
				if (forward) {
					++this.selectedSlot;
				} else {
					--this.selectedSlot;
				}

				if (this.selectedSlot >= 5) {
					this.selectedSlot = 0;
				} else if (this.selectedSlot < 0) {
					this.selectedSlot = 4;
				}
			} while (this.slots[this.selectedSlot] == null && this.selectedSlot != start);

		}
	}

	/**
	 * Moves the cursor two bytes at a time over the five hand pairs, wrapping 10 to 0 and -2 to 8,
	 * and skips free pairs unless it returns to the start.
	 */
	public final void cycleCard(boolean forward) {
		if (stateKeyF == AppConstants.keys[13]) {
			byte start = this.cardCursor;

			do {
				if (forward) {
					this.cardCursor += 2;
				} else {
					this.cardCursor -= 2;
				}

				if (this.cardCursor >= 10) {
					this.cardCursor = 0;
				} else if (this.cardCursor < 0) {
					this.cardCursor = 8;
				}
			} while (this.handCards[this.cardCursor] == -1 && this.cardCursor != start);

		}
	}

	/**
	 * Spends one use of the current card. When the uses reach zero, the last filled pair behind
	 * the cursor moves into its place to keep the hand packed: with cards at 0, 2 and 4, emptying
	 * 2 moves 4 there. With none behind it, the pair is cleared and the cursor returns to 0.
	 */
	private final void advanceCard() {
		if (stateKeyD == AppConstants.keys[11]) {
			--this.handCards[this.cardCursor + 1];
			if (this.handCards[this.cardCursor + 1] == 0) {
				for (int i = 8; i > this.cardCursor; i -= 2) {
					if (this.handCards[i] != -1) {
						this.handCards[this.cardCursor] = this.handCards[i];
						this.handCards[this.cardCursor + 1] = this.handCards[i + 1];
						this.handCards[i] = -1;
						this.handCards[i + 1] = -1;
						return;
					}
				}

				this.handCards[this.cardCursor] = -1;
				this.handCards[this.cardCursor + 1] = -1;
				this.cardCursor = 0;
				return;
			}
		}

	}

	/**
	 * Puts the unit in the first empty slot; returns false when all five are filled.
	 */
	public final boolean addSlot(Unit unit) {
		if (stateKeyE != AppConstants.keys[12]) {
			return false;
		}
		for (int i = 0; i < 5; ++i) {
			if (this.slots[i] == null) {
				this.slots[i] = unit;
				return true;
			}
		}

		return false;
	}

	/**
	 * Offers the selected unit to target. When mustAccept is true and target is full, nothing
	 * changes. Otherwise removal happens only when this is the player or Game.gameState is 8: the
	 * last unit after the selection fills the hole, or the slot is cleared and selection returns
	 * to 0.
	 */
	private final boolean transferSlot(Hero target, boolean mustAccept) {
		if (stateKeyA != AppConstants.keys[8]) {
			return false;
		} else if (!target.addSlot(this.slots[this.selectedSlot]) && mustAccept) {
			return false;
		} else if (Game.player == this || Game.gameState == 8) {
			for (int i = 4; i > this.selectedSlot; --i) {
				if (this.slots[i] != null) {
					this.slots[this.selectedSlot] = this.slots[i];
					this.slots[i] = null;
					return true;
				}
			}

			this.slots[this.selectedSlot] = null;
			this.selectedSlot = 0;
			return true;
		} else {
			return false;
		}
	}

	private final byte countSlots() {
		byte count;
		if (stateKeyC == AppConstants.keys[10]) {
			count = 0;
			for (int i = 0; i < 5; ++i) {
				if (this.slots[i] != null) {
					++count;
				}
			}
		} else {
			count = 0;
		}

		return count;
	}

	/**
	 * Finds the next spell pair of the given kind after lastIndex and swaps its value through the
	 * selected unit's exchangeStat, storing whatever value comes back.
	 */
	public final void applyCard(byte type) {
		if (stateKeyB == AppConstants.keys[9]) {
			this.lastIndex = this.findPair(this.lastIndex, type);
			if (this.lastIndex >= 0) {
				this.spellCards[this.lastIndex + 1] = this.slots[this.selectedSlot].exchangeStat(this.spellCards[this.lastIndex + 1], type);
			}

		}
	}

	/**
	 * Searches the spell pairs in a circle, starting two bytes after start and wrapping at 60, so
	 * start itself is checked last; -1 starts at 0. From start 58 the search checks 0, 2 and
	 * onward. Returns the id index or -1.
	 */
	private final byte findPair(byte start, byte type) {
		byte result;
		if (stateKeyC == AppConstants.keys[10]) {
			if (start == -1) {
				start = 0;
			}

			byte index = start;

			do {
				index += 2;
				if (index >= 60) {
					index = 0;
				}
			} while (this.spellCards[index] != type && index != start);

			result = this.spellCards[index] != type ? -1 : index;
		} else {
			result = 0;
		}

		return result;
	}

	/**
	 * Fills an opponent's holdings at random. With two or fewer units, slots from 4 down to the
	 * count get random types, giving five units. With ten or fewer spells, pairs are filled up to
	 * 20. With two or fewer cards, the hand is filled to five cards with 3 uses each. Math.abs of
	 * nextInt modulo n gives 0..n-1.
	 */
	public final void randomize() {
		if (stateKeyF == AppConstants.keys[13]) {
			byte slotCount = this.countSlots();
			byte spellCount = this.countFilled(this.spellCards);
			byte cardCount = this.countFilled(this.handCards);
			int i;
			if (slotCount <= 2) {
				for (i = 4; i >= slotCount; --i) {
					int unitType = Math.abs(random.nextInt() % Unit.names.length);
					this.slots[i] = new Unit((byte) unitType);
				}
			}

			if (spellCount <= 10) {
				for (i = spellCount; i < 20; ++i) {
					byte kind = (byte) Math.abs(random.nextInt() % 3);
					int range = 1;
					switch (kind) {
						case 0:
							range = Unit.names0.length;
							break;
						case 1:
							range = Unit.names1.length;
							break;
						case 2:
							range = Unit.names2.length;
					}

					byte value = (byte) Math.abs(random.nextInt() % range);
					this.spellCards[i << 1] = kind;
					this.spellCards[(i << 1) + 1] = value;
				}
			}

			if (cardCount <= 2) {
				for (i = 4; i >= cardCount; --i) {
					byte card = (byte) Math.abs(random.nextInt() % Unit.names3.length);
					this.handCards[i << 1] = card;
					this.handCards[(i << 1) + 1] = 3;
				}

			}
		}
	}

	/**
	 * Returns one two-part menu item per unit, spell and card, in that order. The arrays are
	 * sorted in place first, so menu row i maps directly to an array position, which takeItem and
	 * giveItem rely on. Sorting moves entries, so selectedSlot and cardCursor keep their index but
	 * may then name a different item.
	 */
	public final Assets[] buildMenuItems() {
		if (stateKeyE != AppConstants.keys[12]) {
			return null;
		}
		byte slotCount = this.countSlots();
		byte spellCount = this.countFilled(this.spellCards);
		byte cardCount = this.countFilled(this.handCards);
		Assets[] items = new Assets[slotCount + spellCount + cardCount];
		int next = 0;

		int i;
		int j;
		for (i = 0; i < slotCount; ++i) {
			// Comparing every i with every j and swapping when a[i] < a[j] leaves the units in
			// ascending typeIndex.
			for (j = 0; j < slotCount; ++j) {
				if (this.slots[i].typeIndex < this.slots[j].typeIndex) {
					Unit swap = this.slots[i];
					this.slots[i] = this.slots[j];
					this.slots[j] = swap;
				}
			}
		}

		for (i = 0; i < slotCount; ++i) {
			Assets icon = new Assets(11, -1, new byte[]{5, 0});
			Assets label = new Assets(1, -1, new StringBuffer(String.valueOf(this.slots[i].name)).append("  ").append(this.slots[i].getMaxHealth()).toString());
			// A negative offset of the label's width places the icon to the left of the text.
			icon.offsetX = -label.getWidth();
			items[next] = new Assets(9, -1, new Assets[]{icon, label});
			++next;
		}

		for (i = 0; i < spellCount << 1; i += 2) {
			for (j = 0; j < spellCount << 1; j += 2) {
				if (this.spellCards[i] < this.spellCards[j]) {
					byte swapType = this.spellCards[i];
					byte swapValue = this.spellCards[i + 1];
					this.spellCards[i] = this.spellCards[j];
					this.spellCards[i + 1] = this.spellCards[j + 1];
					this.spellCards[j] = swapType;
					this.spellCards[j + 1] = swapValue;
				} else if (this.spellCards[i] == this.spellCards[j] && this.spellCards[i + 1] < this.spellCards[j + 1]) {
					byte swapValue = this.spellCards[i + 1];
					this.spellCards[i + 1] = this.spellCards[j + 1];
					this.spellCards[j + 1] = swapValue;
				}
			}
		}

		for (i = 0; i < spellCount; ++i) {
			int pos = i << 1;
			Assets icon = new Assets(11, -1, new byte[]{(byte) (2 + this.spellCards[pos]), 0});
			Assets label = new Assets(1, -1, new StringBuffer().append(
				Unit.getName(this.spellCards[pos], this.spellCards[pos + 1])).append("  ").append(Unit.getPower(this.spellCards[pos], this.spellCards[pos + 1])).toString());
			icon.offsetX = -label.getWidth();
			items[next] = new Assets(9, -1, new Assets[]{icon, label});
			++next;
		}

		for (i = 0; i < cardCount << 1; i += 2) {
			for (j = 0; j < cardCount << 1; j += 2) {
				if (this.handCards[i] < this.handCards[j]) {
					byte swapType = this.handCards[i];
					byte swapValue = this.handCards[i + 1];
					this.handCards[i] = this.handCards[j];
					this.handCards[i + 1] = this.handCards[j + 1];
					this.handCards[j] = swapType;
					this.handCards[j + 1] = swapValue;
				}
			}
		}

		for (i = 0; i < cardCount; ++i) {
			int pos = i << 1;
			Assets icon = new Assets(11, -1, new byte[2]);
			Assets label = new Assets(1, -1, new StringBuffer().append(
				Unit.names3[this.handCards[pos]]).append("  ").append(Unit.cardValues[this.handCards[pos]]).toString());
			icon.offsetX = -label.getWidth();
			items[next] = new Assets(9, -1, new Assets[]{icon, label});
			++next;
		}

		return items;
	}

	/**
	 * This hero buys item index from owner. Rows map as units, then spells, then cards: with 2
	 * units and 3 spells, rows 0..1 are units, 2..4 are spell pairs at byte (index - 2) << 1, and
	 * 5 onward are cards. mustAccept is true, so the trade fails when this hero has no room.
	 */
	public final boolean takeItem(int index, Hero owner) {
		if (stateKeyC == AppConstants.keys[10]) {
			byte slotCount = owner.countSlots();
			byte spellCount = owner.countFilled(owner.spellCards);
			if (index < slotCount) {
				owner.selectedSlot = (byte) index;
				// The price is read before the transfer because the transfer moves or clears the
				// entry.
				int price = owner.slots[index].getMaxHealth();
				if (owner.transferSlot(this, true)) {
					this.experience -= price;
					return true;
				}
			} else if (index - slotCount < spellCount) {
				// Shift binds looser than minus, so this is (index - slotCount) << 1; index 3 with
				// 2 units gives byte 2.
				int pos = index - slotCount << 1;
				int price = Unit.getPower(owner.spellCards[pos], owner.spellCards[pos + 1]);
				if (owner.removePairAt(this, true, pos, true)) {
					this.experience -= price;
					return true;
				}
			} else {
				int pos = index - slotCount - spellCount << 1;
				byte price = Unit.cardValues[owner.handCards[pos]];
				if (owner.removePairAt(this, false, pos, true)) {
					this.experience -= price;
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Sells item index to receiver at the same prices and row layout as takeItem, but with
	 * mustAccept false, so the item can leave this hero even when receiver has no free space.
	 */
	public final boolean giveItem(int index, Hero receiver) {
		if (stateKeyA == AppConstants.keys[8]) {
			byte slotCount = this.countSlots();
			byte spellCount = this.countFilled(this.spellCards);
			if (index < slotCount) {
				this.selectedSlot = (byte) index;
				int price = this.slots[this.selectedSlot].getMaxHealth();
				if (this.transferSlot(receiver, false)) {
					this.experience += price;
					return true;
				}
			} else if (index - slotCount < spellCount) {
				int pos = index - slotCount << 1;
				int price = Unit.getPower(this.spellCards[pos], this.spellCards[pos + 1]);
				if (this.removePairAt(receiver, true, pos, false)) {
					this.experience += price;
					return true;
				}
			} else {
				int pos = index - slotCount - spellCount << 1;
				byte price = Unit.cardValues[this.handCards[pos]];
				if (this.removePairAt(receiver, false, pos, false)) {
					this.experience += price;
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Stores the pair in the first free pair position of the chosen array; returns false when none
	 * is free.
	 */
	public final boolean addPair(boolean spells, byte type, byte value) {
		if (stateKeyA != AppConstants.keys[8]) {
			return false;
		}
		byte[] stack = spells ? this.spellCards : this.handCards;
		int length = stack.length;

		for (int i = 0; i < length; i += 2) {
			if (stack[i] == -1) {
				stack[i] = type;
				stack[i + 1] = value;
				return true;
			}
		}

		return false;
	}

	/**
	 * Offers the pair at pos to target, then closes the gap by moving the last filled pair after
	 * pos into it, or clears pos when none follows, keeping the array packed for countFilled-based
	 * indexing.
	 */
	private final boolean removePairAt(Hero target, boolean spells, int pos, boolean mustAccept) {
		if (stateKeyB != AppConstants.keys[9]) {
			return false;
		}
		byte[] stack = spells ? this.spellCards : this.handCards;
		int length = stack.length;
		if (!target.addPair(spells, stack[pos], stack[pos + 1]) && mustAccept) {
			return false;
		} else {
			for (int i = length - 2; i > pos; i -= 2) {
				if (stack[i] != -1) {
					stack[pos] = stack[i];
					stack[pos + 1] = stack[i + 1];
					stack[i] = -1;
					stack[i + 1] = -1;
					return true;
				}
			}

			stack[pos] = -1;
			stack[pos + 1] = -1;
			return true;
		}
	}

	/**
	 * With update decrementing actionTimer, runScript next acts after 11 more update calls.
	 */
	public final void resetTimer() {
		if (stateKeyE == AppConstants.keys[12]) {
			this.actionTimer = 10;
		}

	}

	/**
	 * Plays the next step of this hero's dialogue once actionTimer is below zero. With messages,
	 * each step shows one bubble, and the last message also starts scriptIds[0]. Without messages,
	 * the script for the step runs, clamped to the last id, or canned lines are used instead.
	 */
	public final void runScript() {
		if (stateKeyF == AppConstants.keys[13]) {
			if (actionTimer < 0) {
				if (messageIds != null) {
					if (scriptStep < messageIds.length && messageIds[scriptStep] < GameCanvas.infoStrings.length) {
						String info = GameCanvas.infoStrings[messageIds[scriptStep]];
						Hero target = this;
						// A step listed in playerSteps shows its message over the player instead of
						// this hero.
						if (playerSteps != null) {
							for (int i = 0; i < playerSteps.length; ++i) {
								if (playerSteps[i] == scriptStep) {
									target = Game.player;
								}
							}
						}

						Game.activeGame.showBubble(info, target);
						if (scriptIds != null && scriptStep == messageIds.length - 1) {
							Game.startScript(Sprite.unsignedByte(scriptIds[0]), null);
						}
					} else if (scriptIds != null && scriptIds.length > 1) {
						// After the last message, which started scriptIds[0], later steps play
						// scriptIds[1], [2] and so on, clamped to the last entry.
						int scriptIdx = scriptStep - messageIds.length + 1;
						if (scriptIdx >= scriptIds.length) {
							scriptIdx = scriptIds.length - 1;
						}
						Game.startScript(Sprite.unsignedByte(scriptIds[scriptIdx]), null);
					}
				} else {
					int textIdx;
					String text;
					if (scriptIds != null && scriptIds.length > 0) {
						int scriptIdx = scriptStep;
						if (scriptIdx >= scriptIds.length) {
							scriptIdx = scriptIds.length - 1;
						}
						Game.startScript(Sprite.unsignedByte(scriptIds[scriptIdx]), null);
					} else if (scriptStep == 0) {
						// The first step greets with one of info strings 0..2; later steps pick
						// 6..8 if canSpeak, else 3..5, and end the round.
						textIdx = 0 + Math.abs(random.nextInt() % 3);
						text = GameCanvas.infoStrings[textIdx];
						Game.activeGame.showBubble(text, this);
					} else {
						if (canSpeak) {
							textIdx = 6 + Math.abs(random.nextInt() % 3);
						} else {
							textIdx = 3 + Math.abs(random.nextInt() % 3);
						}

						text = GameCanvas.infoStrings[textIdx];
						Game.activeGame.showBubble(text, this);
						Game.roundOver = true;
					}
				}

				++scriptStep;
			}

		}
	}

	/**
	 * Prepares this hero for battle. A non-player hero picks a random unit when it has several.
	 * The body sprite is built from the unit, and updateSprite needs body to exist. Damage comes
	 * from battlePower, the current card's value and groupOffset. The player then spends one card
	 * use outside the tutorial. handCards[cardCursor] must hold a card, which canCastCard checks.
	 */
	public final void spawn(int startX, int startY, int groupOffset) {
		if (stateKeyD == AppConstants.keys[11]) {
			if (Game.player != this) {
				byte slotCount = this.countSlots();
				if (slotCount > 1) {
					this.selectedSlot = (byte) Math.abs(random.nextInt() % slotCount);
				}
			}

			body = new Sprite(this.slots[this.selectedSlot].getBodySprite());
			body.level = this.slots[this.selectedSlot].typeIndex;
			mass = this.slots[this.selectedSlot].getMass() << 8;
			body.start();
			updateSprite();
			body.alive = true;
			// Positions are given in pixels and shifted into 8-bit fixed point; maxSpeed 1536 is 6
			// pixels per frame.
			body.posX = startX << 8;
			body.posY = startY << 8;
			body.maxSpeed = 1536;
			// Clears any charge left from a previous battle so collide does not pick a stale
			// attacker.
			lastTick = Integer.MAX_VALUE;
			isPushed = false;
			hasFled = false;
			isRetreating = false;
			byte cardValue = Unit.cardValues[this.handCards[this.cardCursor]];
			this.slots[this.selectedSlot].setDamage(this.battlePower, cardValue, groupOffset);
			// Snapshot of starting damage used by tryRetreat's one-third check.
			maxHealth = this.slots[this.selectedSlot].damage;
			if (Game.player == this) {
				if (!Game.tutorial) {
					this.advanceCard();
				}
			} else {
				// Gives non-player bodies a small initial drift and a full wait before their first
				// decision.
				body.velX = -2;
				body.velY = -2;
				moveTimer = turnDelay;
			}

		}
	}

	/**
	 * Chooses the body animation: 1 while knocked back, else 0, plus 2 when damage exceeds 320.
	 * The frame delay falls with damage: 0 gives 4, 320 gives 3, 500 gives 2, and 640 or more
	 * gives 1. The delays are written into every second entry from index 9, and only when entry 9
	 * differs.
	 */
	private void updateSprite() {
		if (stateKeyC == AppConstants.keys[10]) {
			int anim = knockbackTimer <= 0 ? 0 : 1;
			int damage;
			if ((damage = slots[selectedSlot].damage) > 320) {
				anim = anim + 2;
			}

			int frameDelay = damage < 640 ? 4 - 3 * damage / 640 : 1;
			short[] frames;
			if ((frames = body.animations[anim])[9] != frameDelay) {
				for (int i = 9; i < frames.length; i += 2) {
					frames[i] = (short) frameDelay;
				}
			}

			if (body.animIndex != anim) {
				body.setAnimation(anim, false);
			}
		}

	}

	/**
	 * Returns true when the hero has at least one unit and one card; otherwise it shows menu
	 * string 9 for no units or 10 for no cards and returns false.
	 */
	public final boolean canCastCard() {
		boolean result = false;
		if (stateKeyC == AppConstants.keys[10]) {
			if (slots != null && this.countSlots() > 0) {
				if (this.countFilled(this.handCards) > 0) {
					result = true;
				} else {
					Game.activeGame.showBubble(GameCanvas.menuStrings[10], this);
				}
			} else {
				Game.activeGame.showBubble(GameCanvas.menuStrings[9], this);
			}
		}

		return result;
	}

	/**
	 * One battle frame for this hero's body. A non-player hero decides when moveTimer runs out and
	 * it is not knocked back. Outside the tutorial its damage drops every 12 frames. The body is
	 * then pulled toward the point (viewWidth, viewWidth) in fixed point, and the body is updated
	 * last.
	 */
	public final void think() {
		if (stateKeyD == AppConstants.keys[11]) {
			if (Game.player != this && --this.moveTimer <= 0) {
				this.moveTimer = (byte) (2 + Math.abs(random.nextInt() % this.turnDelay));
				if (this.knockbackTimer < 0) {
					if (Math.abs(random.nextInt() % 100) < this.hitChance) {
						this.aimAt(Game.player);
					}

					int dx = Math.abs(this.body.posX - Game.player.body.posX);
					int dy = Math.abs(this.body.posY - Game.player.body.posY);
					// Both axis gaps must be within attackRange pixels, and then a second
					// hitChance roll must pass before the 0..99 roll picks an action from
					// thresholds.
					if (dx < this.attackRange << 8 && dy < this.attackRange << 8 && Math.abs(random.nextInt() % 100) < this.hitChance) {
						int roll;
						if ((roll = Math.abs(random.nextInt() % 100)) > thresholds[0]) {
							int excess = roll - thresholds[0];
							if (excess > thresholds[1]) {
								this.tryRetreat();
							} else {
								this.engage(Game.player);
							}
						} else {
							this.engage(null);
						}
					}
				}
			}

			if (Game.frameCount % 12 == 0 && !Game.tutorial) {
				this.slots[this.selectedSlot].reduceDamage();
			}

			// Once the timer runs down, the push ends and the charge flags clear, so a late
			// contact counts as a plain hit.
			--this.knockbackTimer;
			if (this.knockbackTimer > 0) {
				body.velX += this.knockX;
				body.velY += this.knockY;
			} else {
				this.isPushed = false;
				this.isRetreating = false;
			}

			this.updateSprite();
			int offX = this.body.posX - (Game.viewWidth << 8);
			int offY = this.body.posY - (Game.viewWidth << 8);
			int dist = Sprite.fixedSqrt(Sprite.fixedMul(offX, offX) + Sprite.fixedMul(offY, offY));
			// Pulls by one fortieth of the offset every fifth frame, and by 1.5 times that each
			// frame beyond innerWidth.
			int pullX = -(offX / 40);
			int pullY = -(offY / 40);
			if (Game.frameCount % 5 == 0) {
				this.body.moveBy(pullX, pullY);
			}

			// Beyond innerWidth plus one sixteenth, such as 170 for an innerWidth of 160, a battle
			// sets the unit's damage to 0, while the tutorial pulls the body back and cancels the
			// push.
			if (dist >= Game.innerWidth + (Game.innerWidth >> 4) << 8) {
				if (Game.tutorial) {
					this.body.moveBy(pullX + (pullX >> 1), pullY + (pullY >> 1));
					this.knockX = 0;
					this.knockY = 0;
				} else {
					this.slots[this.selectedSlot].damage = 0;
				}
			} else if (dist >= Game.innerWidth << 8) {
				this.body.moveBy(pullX + (pullX >> 1), pullY + (pullY >> 1));
			}

			this.body.update();
		}
	}

	/**
	 * Moves the body 1536, that is 6 pixels, per axis from key bits: 2, 64 and 256 move toward
	 * negative x; 1, 128 and 512 toward positive x; 4, 64 and 128 toward negative y; 8, 256 and
	 * 512 toward positive y. Opposite bits cancel, and input is ignored during knockback.
	 */
	public final void steerBy(int keyMask) {
		if (stateKeyA == AppConstants.keys[8]) {
			if (this.knockbackTimer > 0) {
				return;
			}

			int dx = 0;
			int dy = 0;
			if ((keyMask & 2) != 0 || (keyMask & 64) != 0 || (keyMask & 256) != 0) {
				dx -= 1536;
			}

			if ((keyMask & 1) != 0 || (keyMask & 128) != 0 || (keyMask & 512) != 0) {
				dx += 1536;
			}

			if ((keyMask & 4) != 0 || (keyMask & 64) != 0 || (keyMask & 128) != 0) {
				dy -= 1536;
			}

			if ((keyMask & 8) != 0 || (keyMask & 256) != 0 || (keyMask & 512) != 0) {
				dy += 1536;
			}

			this.body.moveBy(dx, dy);
		}
	}

	/**
	 * Starts a 10-frame charge: the frame is stored for collide's attacker test, and a quarter of
	 * the current velocity is added each frame. With a target, the hero also turns toward it and
	 * counts as pushed.
	 */
	public final void engage(Hero target) {
		if (stateKeyA == AppConstants.keys[8]) {
			if (this.knockbackTimer > 0) {
				return;
			}

			this.lastTick = Game.frameCount;
			this.knockX = this.body.velX >> 2;
			this.knockY = this.body.velY >> 2;
			if (target == null) {
				this.knockbackTimer = 10;
			} else {
				this.isPushed = true;
				this.knockbackTimer = 10;
				this.aimAt(target);
			}

			this.updateSprite();
		}
	}

	/**
	 * In the tutorial, the player's retreat at dialogue step 8 completes that lesson. Otherwise a
	 * hero retreats once per spawn when damage falls below a third of maxHealth, as with 90 of
	 * 300, for 20 frames; else it charges ahead.
	 */
	public final void tryRetreat() {
		if (stateKeyA == AppConstants.keys[8]) {
			if (Game.tutorial && !Game.bonusRound && Game.player == this && Game.dialogStep == 8) {
				Game.hintCounter = 0;
				Game.bonusRound = true;
				Game.activeGame.dialogLines = null;
				this.knockbackTimer = 20;
				this.isRetreating = true;
				this.hasFled = true;
			} else {
				if (!this.hasFled && this.slots[this.selectedSlot].damage * 100 / this.maxHealth < 33) {
					this.knockbackTimer = 20;
					this.isRetreating = true;
					this.hasFled = true;
				} else {
					this.engage(null);
				}

			}
		}
	}

	/**
	 * Turns the velocity toward target at 1.25 times the current speed and keeps one fifth of it
	 * as the per-frame push. When both bodies share a position, the distance is zero and nothing
	 * changes.
	 */
	private final void aimAt(Hero target) {
		if (stateKeyC == AppConstants.keys[10]) {
			int dx;
			int dy;
			int dist;
			if ((dist = Sprite.fixedSqrt(Sprite.fixedMul(dx = target.body.posX - this.body.posX, dx) + Sprite.fixedMul(dy = target.body.posY - this.body.posY, dy))) == 0) {
				return;
			}

			this.knockX = this.body.velX + (this.body.velX >> 2);
			this.knockY = this.body.velY + (this.body.velY >> 2);
			int speed = Sprite.fixedSqrt(Sprite.fixedMul(this.knockX, this.knockX) + Sprite.fixedMul(this.knockY, this.knockY));
			this.knockX = speed * dx / dist;
			this.knockY = speed * dy / dist;
			this.body.velX = this.knockX;
			this.body.velY = this.knockY;
			this.knockX /= 5;
			this.knockY /= 5;
		}
	}

	/**
	 * On contact, puts the hit effect at the pixel midpoint, vibrates, and exchanges velocities as
	 * in a one-dimensional elastic collision. Each result is then turned by adding half of the
	 * other axis. Returns false only when the bodies do not touch.
	 */
	public final boolean collide(Hero other) {
		if (stateKeyF == AppConstants.keys[13]) {
			Sprite otherBody = other.body;
			if (this.body.collides(otherBody)) {
				Game.shotSprite.posX = this.body.posX
					+ (other.body.posX - this.body.posX >> 1) >> 8;
				Game.shotSprite.posY = this.body.posY
					+ (other.body.posY - this.body.posY >> 1) >> 8;
				Game.shotSprite.alive = true;
				Game.shotSprite.setAnimation(0, false);
				GMIDlet.vibrate(150);
				int velX = this.body.velX;
				int velY = this.body.velY;
				int otherVelX = otherBody.velX;
				int otherVelY = otherBody.velY;
				// The masses carry 8 fractional bits while totalMass drops them, so each ratio is
				// scaled by 256 and the product is shifted back. With equal masses of 1024 the
				// ratios are 0 and 256, so the bodies trade velocities.
				int totalMass = this.mass + other.mass >> 8;
				this.body.velX = (this.mass - other.mass) / totalMass * velX;
				this.body.velX >>= 8;
				this.body.velX += (other.mass << 1) / totalMass * otherVelX >> 8;
				this.body.velY = (this.mass - other.mass) / totalMass * velY;
				this.body.velY >>= 8;
				this.body.velY += (other.mass << 1) / totalMass * otherVelY >> 8;
				int tmpX = this.body.velX;
				this.body.velX += this.body.velY >> 1;
				this.body.velY -= tmpX >> 1;
				otherBody.velX = (this.mass << 1) / totalMass * velX;
				otherBody.velX >>= 8;
				otherBody.velX += (other.mass - this.mass) / totalMass * otherVelX >> 8;
				otherBody.velY = (this.mass << 1) / totalMass * velY;
				otherBody.velY >>= 8;
				otherBody.velY += (other.mass - this.mass) / totalMass * otherVelY >> 8;
				tmpX = otherBody.velX;
				otherBody.velX += otherBody.velY >> 1;
				otherBody.velY -= tmpX >> 1;
				// The tutorial only counts lessons: an early, unpushed hit at step 6 or a pushed
				// one at step 7 adds a hint, and the third such hit ends the lesson. No damage is
				// dealt.
				if (Game.tutorial) {
					if (!Game.bonusRound
						&& (this.lastTick < other.lastTick
						&& Game.dialogStep == 6 && !this.isPushed
						|| this.lastTick < other.lastTick
						&& Game.dialogStep == 7 && this.isPushed)
						&& ++Game.hintCounter > 2) {
						Game.hintCounter = 0;
						Game.bonusRound = true;
						Game.activeGame.dialogLines = null;
					}

					this.lastTick = Integer.MAX_VALUE;
					other.lastTick = Integer.MAX_VALUE;
					return true;
				}

				boolean doubleFirst;
				boolean doubleSecond;
				// The hero whose charge started earlier is the attacker: its own damage is reduced
				// and the other unit takes the attack. Equal ticks, such as when neither charged,
				// deal no damage.
				if (this.lastTick < other.lastTick) {
					if (this.isRetreating) {
						doubleFirst = doubleSecond = true;
					} else if (this.isPushed) {
						doubleFirst = false;
						doubleSecond = true;
					} else {
						doubleFirst = doubleSecond = false;
					}

					this.slots[this.selectedSlot].reduceDamage();
					other.slots[other.selectedSlot].applyAttack(this.slots[this.selectedSlot], this.rank, other.rank, doubleFirst ? 2 : 1, doubleSecond ? 2 : 1);
				} else if (other.lastTick < this.lastTick) {
					if (other.isRetreating) {
						doubleFirst = doubleSecond = true;
					} else if (other.isPushed) {
						doubleFirst = false;
						doubleSecond = true;
					} else {
						doubleFirst = doubleSecond = false;
					}

					other.slots[other.selectedSlot].reduceDamage();
					this.slots[this.selectedSlot].applyAttack(other.slots[other.selectedSlot], other.rank, this.rank, doubleFirst ? 2 : 1, doubleSecond ? 2 : 1);
				}

				this.lastTick = Integer.MAX_VALUE;
				this.isPushed = false;
				this.isRetreating = false;
				other.lastTick = Integer.MAX_VALUE;
				other.isPushed = false;
				other.isRetreating = false;
				return true;
			}
		}

		return false;
	}

	/**
	 * Computes this hero's gains against other. A rank 2 winner over rank 5 gets 120 experience
	 * and a loser gets 30. A loss also hands the selected unit to other when Game.opponent can
	 * speak. knockbackTimer -1 lets think act again at once.
	 */
	public final void setOutcome(boolean won, Hero other) {
		if (stateKeyB == AppConstants.keys[9]) {
			if (won) {
				if (other.rank > this.rank) {
					this.gainedExperience = (other.rank - this.rank) * 40;
				} else {
					this.gainedExperience = 20;
				}

				if (other.battlePower >= this.battlePower) {
					// For example, with own battlePower 100 and the winner's 200, a win gives
					// 5 + 20 = 25 and a loss gives 10.
					this.gainedPower = 5 + (other.battlePower - this.battlePower) / 5;
				} else {
					this.gainedPower = 5;
				}
			} else {
				if (other.rank > this.rank) {
					this.gainedExperience = (other.rank - this.rank) * 10;
				} else {
					this.gainedExperience = 0;
				}

				if (other.battlePower > this.battlePower) {
					this.gainedPower = (other.battlePower - this.battlePower) / 10;
				} else {
					this.gainedPower = 0;
				}

				if (Game.opponent.canSpeak) {
					this.transferSlot(other, false);
				}
			}

			this.knockbackTimer = -1;
			this.addStats(this.gainedExperience, this.gainedPower);
		}

	}

	/**
	 * Outside the tutorial adds the gains, then caps power at 500, so rank tops out at 10. Every
	 * level threshold reached fires its script in array order, even when several are passed at
	 * once.
	 */
	public final void addStats(int experienceGain, int powerGain) {
		if (stateKeyE == AppConstants.keys[12]) {
			// In the tutorial nothing is gained, but rank is still recomputed from battlePower.
			if (!Game.tutorial) {
				this.experience += experienceGain;
				this.battlePower += powerGain;
			}

			if (this.battlePower > 500) {
				this.battlePower = 500;
			}

			this.rank = this.battlePower / 50;
			if (this.levelThresholds != null && this.levelActions != null) {
				for (int i = 0; i < this.levelThresholds.length; ++i) {
					if (this.rank >= this.levelThresholds[i]) {
						this.levelThresholds[i] = 127;
						Game.startScript(this.levelActions[i], null);
					}
				}

			}
		}
	}

	/**
	 * Linear search of the shared list; an id of -1 matches any free entry.
	 */
	public static final boolean isKnown(byte id) {
		if (stateKeyE != AppConstants.keys[12]) {
			return false;
		}
		for (int i = 0; i < knownIds.length; ++i) {
			if (knownIds[i] == id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fills entries front to back, so free entries follow all used ones and a duplicate is found
	 * before the first free entry. When all 5 are used, a sixth id gives length 8, with the id at
	 * 5 and entries 6 and 7 free.
	 */
	public final void learn(byte id) {
		if (stateKeyB == AppConstants.keys[9]) {
			for (int i = 0; i < knownIds.length; ++i) {
				if (knownIds[i] == id) {
					return;
				}

				if (knownIds[i] == -1) {
					knownIds[i] = id;
					return;
				}
			}

			int oldLength = knownIds.length;
			byte[] previous = knownIds;
			knownIds = new byte[oldLength + 3];
			System.arraycopy(previous, 0, knownIds, 0, oldLength);
			knownIds[oldLength] = id;
			// Remaining new entries are free slots
			for (int i = oldLength + 1; i < knownIds.length; ++i) {
				knownIds[i] = -1;
			}
		}
	}

	/**
	 * Reads the fields in the order save writes them, after readFrom has allocated the arrays.
	 * Units and pairs arrive packed at the front, since save skipped the empty ones. The stored
	 * level thresholds are read over the whole existing array, matching save's full-length write.
	 */
	public final void restore(DataInputStream stream) throws IOException {
		if (stateKeyA == AppConstants.keys[8]) {
			this.scriptStep = stream.readByte();
			this.battlePower = stream.readShort();
			this.rank = stream.readByte();
			this.experience = stream.readInt();
			this.selectedSlot = stream.readByte();
			this.alive = stream.readBoolean();
			this.clearSlots();
			short count = stream.readShort();

			for (int i = 0; i < count; ++i) {
				this.slots[i] = new Unit(stream);
			}

			count = stream.readShort();
			// Counts are stored in pairs, so two bytes are read per entry.
			stream.readFully(this.handCards, 0, count << 1);
			count = stream.readShort();
			stream.readFully(this.spellCards, 0, count << 1);
			count = stream.readShort();
			if (this.levelThresholds != null && count > 0) {
				stream.readFully(this.levelThresholds);
			}

			this.posX = stream.readInt();
			this.posY = stream.readInt();
			if (this == Game.player) {
				count = stream.readShort();
				// A count as large as the current list gets a new array with three free entries
				// beyond it.
				if (knownIds == null || count >= knownIds.length) {
					knownIds = new byte[count + 3];
				}
				// Entries past the stored ones are free slots
				for (int i = count; i < knownIds.length; ++i) {
					knownIds[i] = -1;
				}

				stream.readFully(knownIds, 0, count);
			}
		}
	}

	/**
	 * Writes a count before each group, then only its filled units or pairs, so restore can read
	 * them back packed. Level thresholds are written whole, so fired entries stay at 127. Only the
	 * player writes the known ids, skipping free entries.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		if (stateKeyD == AppConstants.keys[11]) {
			stream.writeByte(this.scriptStep);
			stream.writeShort(this.battlePower);
			stream.writeByte(this.rank);
			stream.writeInt(this.experience);
			stream.writeByte(this.selectedSlot);
			stream.writeBoolean(this.alive);
			stream.writeShort(this.countSlots());

			int i;
			for (i = 0; i < 5; ++i) {
				if (this.slots[i] != null) {
					this.slots[i].save(stream);
				}
			}

			stream.writeShort(this.countFilled(this.handCards));

			for (i = 0; i < 5; ++i) {
				if (this.handCards[i << 1] != -1) {
					stream.write(this.handCards, i << 1, 2);
				}
			}

			stream.writeShort(this.countFilled(this.spellCards));

			for (i = 0; i < 30; ++i) {
				if (this.spellCards[i << 1] != -1) {
					stream.write(this.spellCards, i << 1, 2);
				}
			}

			if (this.levelThresholds != null) {
				stream.writeShort(this.levelThresholds.length);
				stream.write(this.levelThresholds);
			} else {
				stream.writeShort(0);
			}

			stream.writeInt(this.posX);
			stream.writeInt(this.posY);
			if (this == Game.player) {
				int known = 0;

				for (int j = 0; j < knownIds.length; ++j) {
					if (knownIds[j] != -1) {
						++known;
					}
				}

				stream.writeShort(known);

				for (int j = 0; j < knownIds.length; ++j) {
					if (knownIds[j] != -1) {
						stream.writeByte(knownIds[j]);
					}
				}
			}

		}
	}
}
