import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

	public static int[] keysAltUp = { 19, 70 };
	public static int[] altKeys = { 18, 76 };
	public static int[] selectKeys = { 14, 10, 15, 73 };
	public static int[] backKeys = { 14, 13 };
	public static int[] cancelKeys = { 73, 14, 10, 13, 15 };
	public static int[] rightKeys = { 74, 16 };
	public static int[] upKeys = { 70, 19 };
	public static int[] downKeys = { 76, 18 };
	public static int[] okKeys = { 14, 73, 15 };
	public static int[] fireKeys = { 14, 73, 15 };
	public static int[] altKeys2 = { 14, 15 };
	public static long elapsedTime2;
	public static DataInputStream dataStream;

	public static boolean running = true;
	public static long startTime = 0L;
	public static int glyphCount = 255;
	public static int colorBits = 9;
	public static int[] colorTable = new int[glyphCount + 1];
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static Font largeFont = Font.getFont(64, 1, 0);
	private static int lastFontSeq = -1;
	private static int clipX = 0;
	private static int centerX = 128;
	private static int alphaLevel = 128;
	public static int frameCount;

	public static int frameCounter;
	public static int currentTime;
	public static boolean blinkOn;
	public static int blinkTime;
	public static boolean exitRequested;
	public static int[] indexBuffer;
	public static String[] labelTexts;

	public static int currentLevel = -1;
	public static byte[][] byteRecords = new byte[1][];
	public static int[][] animTable = new int[3][];

	private static boolean[] levelFlags;
	private static Sound[] sounds;
	private static boolean paused = false;
	public static String[] labels = new String[74];

	public static boolean[] flags = new boolean[20];

	public static int keyHeld = 0;
	public static Graphics graphics;

	private static boolean initialized = false;

	private static boolean exitRequested2;

	public static boolean dirty2;

	public static boolean dirty;
	public static MessageBox messageBox;

	public static int[] sinTable;
	public static int[] cosTable;
	public static int[] angleTable;
	private static boolean backRequested;

	private static boolean hasLights;
	public static String pendingText;

	public static int[] itemTable;
	public static int[] counters;

	public static int menuMode;
	public static String helpText;

	public static int selectedItem;
	public static int arrowY;
	public static int maxItems;
	public static String[] lineTexts;
	private static int lastAction;

	public static final byte[] ballFrames;
	public static final int[] rewardTable;

	public static PlayerRecord[] players;
	public static int playerCount;
	public static int activeSlot;
	public static byte mode;
	public static byte enemyDir;

	public static int pendingAction;
	public static byte gameMode;
	public static byte[] levelIndexes;
	public static byte levelIndex;

	public static int ammo;
	public static int coins;
	public static byte cursorItem;
	public static byte introStep;

	public static int animFrame3;
	public static boolean endFlag;
	public static byte attemptCount2;

	public static int phaseStartTime;
	public static boolean collided;
	public static int elapsed;
	public static int aux;

	public static byte bestScore;
	public static byte bestResult;

	public static int attemptCount;
	public static int extraLives;
	public static byte hintIndex;
	public static String resultText;

	public static int[] energyTable;
	public static int[] itemCosts;
	public static int[] enemyTypes;
	public static int[] enemyCosts;
	public static int[] bossTable;
	public static int[] lapTimes;
	public static int[] slotF;
	public static int[] slotG;
	public static int[] armorTable;
	public static int[] damageTable;
	public static int[] rangeTable;
	public static int hitCount2;
	public static final int[] colorTable2;

	public static int cursorIndex;

	public static boolean backRequested2;

	public static boolean canContinue;
	public static int lastMenu;
	public static int itemY;

	public static String[] hudLabels;
	public static int pauseFrames;
	public static int deathCount;
	public static int autoFire;
	public static int chapter;

	public static int areaWidth;
	public static int counter;
	public static int animFrame2;
	public static int fieldWidth;

	public static int alertLevel;
	public static int lastCursor;
	public static int coinValue;
	public static int adChance;
	public static int agility;
	public static int attackPower;
	public static int energyMax;

	public static void nextScriptStep() {
		bestScore = -1;
		endFlag = false;
		// levelIndex is incremented before use, so a new sequence must start at -1. Running past
		// the last event ends the whole sequence instead of starting another event.
		if (++levelIndex >= levelIndexes.length) {
			finishLevel();
			return;
		}
		// A resumed run keeps the scores restored from the save. Otherwise each player's per-event
		// score, bonus and comment are cleared.
		if (!canContinue) {
			for (byte player = 0; player < playerCount; player++) {
				players[player].bonus = 0;
				players[player].score = 0;
				players[player].comment = "";
			}
		}
		activeSlot = 0;
		collided = false;
		hintIndex = -1;
		showLevelResult();
		System.gc();
		byte gameType = levelIndexes[levelIndex];
		if (gameType == 1) {
			startRace2();
		}

		if (gameType == 3) {
			loadAssets();
		}

		if (gameType == 2) {
			startGame();
		}

		if (gameType == 4) {
			startRace();
		}

		System.gc();
		clearKeys();

		// Only game mode 1 is saved for resuming. A failed write is ignored and play goes on.
		if (gameMode == 1) {
			try {
				writeRecord("ppgcontinue", serialize());
			} catch (Exception exception1) {
			}
		}
	}

	public static void runScriptStep() {
		// Does nothing when no event list is set or the index is past its end.
		if (levelIndexes != null && levelIndex < levelIndexes.length) {
			byte gameType = levelIndexes[levelIndex];
			System.gc();

			if (gameType == 1) {
				stopRace();
			}

			if (gameType == 3) {
				releaseBuffers();
			}

			if (gameType == 2) {
				stopGame();
			}

			if (gameType == 4) {
				releaseTrack();
			}

			System.gc();
		}

	}

	public static void startScript() {
		loadSprites(3);
		loadSound(4);
		loadStrings(2);
		loadScores(0);
		attemptCount = indexBuffer[0];
		bestResult = -1;
		resetTurnState();
		if (canContinue) {
			collided = false;
			// An active slot past the last player means the saved event had already finished, so
			// the script moves to the next one.
			if (activeSlot >= playerCount) {
				nextScriptStep();
			}
			showLevelResult();
			System.gc();
			byte gameType = levelIndexes[levelIndex];
			if (gameType == 1) {
				startRace2();
			}

			if (gameType == 3) {
				loadAssets();
			}

			if (gameType == 2) {
				startGame();
			}

			if (gameType == 4) {
				startRace();
			}

			System.gc();
			clearKeys();
		} else {
			clearContinue();
			// Set to -1 so the increment in nextScriptStep lands on the first event.
			levelIndex = -1;
			nextScriptStep();
		}
	}

	public static void finishLevel() {
		System.gc();
		unloadSprites(3);
		clearStrings(4);
		releaseSound(2);
		System.gc();

		// The save is removed once the sequence ends, so a finished run cannot be resumed.
		deleteRecord("ppgcontinue");
		itemTable[1] = 2;

		if (gameMode == 1) {
			for (int player = 0; player < playerCount; player++) {
				byte result = (byte) addScore(0, players[player].name, players[player].total, 0, 0, null);
				// Keeps the lowest result from addScore across all players, where -1 means none
				// yet.
				if (result < bestResult || bestResult == -1) {
					bestResult = result;
				}
			}

			enemyDir = 0;
			loadSound(2);
			mode = 8;
			playSound(5, 128, 1);
			introStep = 0;
		} else {
			backRequested2 = true;
		}

		dirty2 = true;
	}

	public static void handlePlayerTurn() {
		// Game mode 3 skips scoring and slot rotation and goes straight to state 10.
		if (gameMode == 3) {
			enemyDir = 10;
			return;
		}
		byte gameType = levelIndexes[levelIndex];
		if (gameType == 2) {
			// Event type 2 ends a player's turn only after the counter passes 3. Before that, the
			// physics are reset and the same player tries again.
			if (++attemptCount2 > 3) {
				byte result;
				// A result of -1 is never kept. Otherwise the smallest result seen in this event
				// is stored.
				if ((result = (byte) addScore(2, players[activeSlot].name, players[activeSlot].score,
						players[activeSlot].bonus, 0, null)) != -1
						&& (result < bestScore || bestScore == -1)) {
					bestScore = result;
				}

				players[activeSlot].commitTurn();
				activeSlot++;
				if (activeSlot < playerCount) {
					resetPhysics(true);
					enemyDir = 2;
				} else {
					enemyDir = 6;
				}
			} else {
				resetPhysics(false);
				coinValue = currentTime;
				lastCursor = currentTime;
				enemyDir = 2;
			}
		} else if (gameType == 3) {
			// Event type 3 follows the same rule, but the turn ends once the counter passes 2.
			if (++attemptCount2 > 2) {
				byte result;
				if ((result = (byte) addScore(3, players[activeSlot].name, players[activeSlot].score,
						players[activeSlot].bonus, 0, null)) != -1
						&& (result < bestScore || bestScore == -1)) {
					bestScore = result;
				}

				players[activeSlot].commitTurn();
				activeSlot++;
				if (activeSlot < playerCount) {
					resetGame(true);
					enemyDir = 2;
				} else {
					enemyDir = 6;
				}
			} else {
				resetGame(false);
				enemyDir = 2;
			}
		} else {
			byte result;
			// events 1 and 4 store their score negated
			if ((result = (byte) addScore(gameType, players[activeSlot].name,
					players[activeSlot].score * (gameType != 1 && gameType != 4 ? 1 : -1),
					players[activeSlot].bonus, 0, null)) != -1
					&& (result < bestScore || bestScore == -1)) {
				bestScore = result;
			}

			players[activeSlot].commitTurn();
			activeSlot++;
			if (activeSlot < playerCount) {
				if (gameType == 1) {
					resetRaceState();
				} else if (gameType == 4) {
					generateTrack();
				}

				enemyDir = 2;
			} else {
				enemyDir = 6;
			}
		}

		// State 6 means every player has had a turn, so the event's resources are released here.
		if (enemyDir == 6) {
			runScriptStep();
			introStep = 0;
			dirty2 = true;
			clearKeys();
		}

		if (gameMode == 1) {
			try {
				writeRecord("ppgcontinue", serialize());
			} catch (Exception exception1) {
			}
		}

		// Cleared after the first turn, so later events reset scores instead of keeping the
		// restored ones.
		canContinue = false;
	}

	public static void drawMenuPanel() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(4608172);
		graphics.fillRect(100, 0, 10, 128);
		// With hasLights the panel stops after the frame. The dashes and highlight bar are drawn
		// only without it.
		if (hasLights) {
			int fontHeight = getFontHeight(256);
			drawFrame(fontHeight, fontHeight, 128 - fontHeight * 2, 128 - fontHeight * 3 - 1, 5315840, 13145600, 1);
			return;
		}
		int fontHeight = getFontHeight(256);
		drawFrame(fontHeight, fontHeight, 128 - fontHeight * 2, 128 - fontHeight * 3 - 1, 5315840, 13145600, 1);
		if (!hasLights) {
			if (menuMode == 1 || menuMode == 0) {
				for (int x = 15; x < 113; x += textWidth(256, "-") + 1) {
					drawTextWithFont(graphics, 256, "-", x, 14 + getFontHeight(256) - 1, 20);
				}
			}

			if (menuMode == 0) {
				drawHighlightBar(measureCurrentLabel(256), arrowY);
			}
		}

	}

	public static void initGameData() {
		mode = 2;
		resetPlayers();
		loadItemTable(energyTable);
		parseMenuEntry(itemCosts, 0);
		parseMenuEntry(enemyTypes, 0);
		parseMenuEntry(enemyCosts, 0);
		parseMenuEntry(bossTable, 0);
		parseMenuEntry(lapTimes, 0);
		parseMenuEntry(slotF, 0);
		parseMenuEntry(slotG, 0);
		parseMenuEntry(armorTable, 0);
		parseMenuEntry(damageTable, 0);
		parseMenuEntry(rangeTable, 0);
		addChild(0, 17, 1);
		addChild(0, 23, 3);
		addChild(0, 24, 6);
	}

	public static void startMode(int menuIndex) {
		if (menuIndex == 12) {
			backRequested = true;
			requestRedraw();
		}

		// Entry 0 runs all four events in order and resumes from the saved state when one exists.
		if (menuIndex == 0) {
			levelIndexes = new byte[] { 1, 2, 3, 4 };
			gameMode = 1;
			mode = 6;
			canContinue = true;
			backRequested = true;
			startScript();
		}
		// These three entries drop any saved state and set a single player.
		if (menuIndex == 18 || menuIndex == 19 || menuIndex == 20) {
			clearContinue();
			playerCount = 1;
		}
		if (menuIndex == 18) {
			loadLevelNames();
			mode = 5;
			gameMode = 1;
			pushMenu(7);
		}
		if (menuIndex == 19) {
			loadLevelNames();
			mode = 5;
			gameMode = 2;
			cursorIndex = 0;
			pushMenu(8);
		}
		if (menuIndex == 20) {
			mode = 7;
			gameMode = 3;
			cursorIndex = 0;
			pushMenu(8);
		}

	}

	public static void leaveState(int stateId) {
		if (stateId == 7) {
			loadLevelNames();
		}
		if (stateId == 8 || stateId == 9) {
			if (stateId == 9) {
				cursorItem = 0;
				introStep = 0;
				currentLevel = -1;
			}
			System.gc();
		}

	}

	public static void enterState(int stateId) {
		if (stateId == 7) {
			drawNameList();
		}
		if (stateId == 8) {
			drawLevelSelect();
		}
		if (stateId == 9) {
			drawScoreboard();
		}
		drawSoftKeys(lastMenu, itemY);
	}

	public static void handleKey(int key, int state) {
		// The name list takes every key itself. In other states, key 13 goes to activateItem
		// before the state's own handler.
		if (state == 7) {
			handleNameListKey(key);
		} else if (isEqual(key, 13)) {
			activateItem(13, 1);
		} else if (state == 8) {
			handleMenuKey(key);
		} else if (state == 9) {
			handleScoreboardKey(key);
		}
	}

	public static void onKeyHold(int key, int state) {
	}

	public static void drawHighlightBar(int width, int y) {
		if (blinkOn) {
			// The bars fill the space between the text and the frame edges at 15 and 113, leaving
			// a 5 pixel gap on each side of text centred on x 64. Example: width 40 gives half 20,
			// so the bars run from 89 to 113 and from 15 to 39.
			int half = width >> 1;

			// Each step draws two lines in two colours, so the stripes cover the font height in
			// pairs.
			for (int i = y + 1; i < y + getFontHeight(256); i += 2) {
				graphics.setColor(16748288);
				graphics.drawLine(64 + half + 5, i, 113, i);
				graphics.drawLine(15, i, 64 - half - 5, i);
				graphics.setColor(8323072);
				graphics.drawLine(64 + half + 5, i + 1, 113, i + 1);
				graphics.drawLine(15, i + 1, 64 - half - 5, i + 1);
			}

		}
	}

	public static void refreshCameraTable(int width, int x) {
		// Calls pauseForRepaint at most once per 200 frames. hitCount2 holds the frame of the last
		// call, and tick resets it to 0.
		if (frameCounter - hitCount2 > 200) {
			pauseForRepaint();
			hitCount2 = frameCounter;
		}

	}

	public static void drawSpinningDots() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 128, 128);
		if (cosTable == null || sinTable == null) {
			initTrigTables();
		}

		// Drawing happens only when both tables hold one entry per degree, because the angle
		// indexes them from 0 to 359.
		if (cosTable.length == 360 && sinTable.length == 360) {
			// Dividing by four turns the ring one degree every four frames. The sign flip keeps
			// the modulo from going negative once the counter wraps. Example: frameCounter 1000
			// gives phase 250, so the five dots sit at 250, 230, 210, 190 and 170 degrees.
			int phase = frameCounter >> 2;
			if (phase < 0) {
				phase = -phase;
			}

			int angle = phase % 360;

			int index = 0;
			while (index < 5) {
				// Each dot trails the one before by 20 degrees, so the angle can drop below zero
				// and must be wrapped back into 0..359 before it is used as an index.
				if (angle < 0) {
					angle += 360;
				}

				graphics.setColor(colorTable2[index]);
				// The trig tables hold 16 fraction bits, so multiplying by 20 and shifting right
				// by 16 places each dot 20 pixels from the centre at (64, 64).
				graphics.fillArc(64 + (cosTable[angle] * 20 >> 16), 64 + (sinTable[angle] * 20 >> 16), 5, 5, 0, 360);
				index++;
				angle -= 20;
			}

		}
	}

	public static void drawLevelSelect() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(4608172);
		graphics.fillRect(100, 0, 10, 128);
		// The picture is chosen by cursor, using sprites 42 to 45.
		drawSprite(graphics, 42 + cursorIndex, 64, 38, 33, 0);
		drawFrame(getFontHeight(256), 45, 128 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
		drawTextWithFont(graphics, 256, labels[50], 64, 57, 33);
		for (int x = 15; x < 113; x += textWidth(256, "-") + 1) {
			drawTextWithFont(graphics, 256, "-", x, 56, 20);
		}

		int index = 0;
		int y = 73;

		while (index < 4) {
			if (cursorIndex == index) {
				drawHighlightBar(textWidth(256, labels[52 + index]), y - getFontHeight(256));
			}

			drawTextWithFont(graphics, 256, labels[52 + index], 64, y, 33);
			index++;
			y += 11;
		}

		// These are the soft-key labels for this screen, which enterState passes to drawSoftKeys.
		lastMenu = 27;
		itemY = 28;
	}

	public static void handleMenuKey(int key) {
		if (containsKey(key, upKeys)) {
			if (--cursorIndex < 0) {
				cursorIndex = 3;
			}
		} else if (containsKey(key, downKeys)) {
			if (++cursorIndex > 3) {
				cursorIndex = 0;
			}
		} else if (containsKey(key, fireKeys)) {
			// Each entry maps to a list holding one event, whose type is cursorIndex + 1.
			if (cursorIndex == 0) {
				levelIndexes = new byte[] { 1 };
			}

			if (cursorIndex == 1) {
				levelIndexes = new byte[] { 2 };
			}

			if (cursorIndex == 2) {
				levelIndexes = new byte[] { 3 };
			}

			if (cursorIndex == 3) {
				levelIndexes = new byte[] { 4 };
			}

			// Game mode 3 starts at once with one default player. The other modes go to the name
			// list first.
			if (gameMode == 3) {
				loadSprites(4);
				playerCount = 1;
				players = new PlayerRecord[playerCount];
				players[0] = new PlayerRecord("playman1", 0, 0, 0, "");
				mode = 6;
				startScript();
				backRequested = true;
			} else {
				loadLevelNames();
				mode = 5;
				pushMenu(7);
			}
		}
	}

	public static void rebuildTables() {
		initTrigTables();
	}

	public static void resetIdleTimer() {
		System.gc();
		loadStrings(3);
		System.gc();
		backRequested2 = false;
		aux = currentTime;
	}

	public static void requestRedraw() {
		backRequested2 = true;
	}

	public static void endTurn() {
		releaseMenuData();
		enemyDir = -1;
		runScriptStep();
		releaseSound(3);
		if (gameMode == 3) {
			unloadSprites(4);
		}

		System.gc();
	}

	public static void handleInput(int key) {
		boolean continuePressed = containsKey(key, okKeys);
		boolean backPressed = containsKey(key, backKeys);
		// Only states other than 8, 9 and 10 read the event type, so levelIndex must point into
		// levelIndexes here.
		if (mode != 9 && mode != 10 && mode != 8) {
			byte gameType = levelIndexes[levelIndex];
			if (mode == 6) {
				// Any key except back pressed alone leaves the intro.
				if (enemyDir == 1 && (!backPressed || continuePressed)) {
					releaseMenuData();
					if (gameMode == 3) {
						int fontHeight = getFontHeight(256);
						// In game mode 3 the intro is followed by the event's help text, labels 46
						// to 49 for types 1 to 4, wrapped to fit the frame.
						wrapText(256, labels[46 + gameType - 1], 128 - fontHeight * 4, 128 - fontHeight * 4);
						selectedItem = 0;
						enemyDir = 9;
					} else {
						enemyDir = 2;
						if (!canContinue) {
							activeSlot = 0;
						}
					}
				} else if (enemyDir == 9) {
					if (continuePressed) {
						enemyDir = 2;
						activeSlot = 0;
					} else if (containsKey(key, upKeys) && selectedItem > 0) {
						selectedItem--;
					} else if (containsKey(key, downKeys) && selectedItem < maxItems) {
						selectedItem++;
					} else if (backPressed) {
						enterPlayState();
					}
				} else if (enemyDir == 2) {
					// Leaving the ready prompt records when the phase started and sets ammo to 0.
					enemyDir = 3;
					phaseStartTime = currentTime;
					ammo = 0;
				} else if (enemyDir == 4 && !backPressed) {
					if (gameType == 1) {
						handleRaceKey(key);
					} else if (gameType == 3) {
						handleKey2(key);
					} else if (gameType == 2) {
						onKeyAction(key);
					} else if (gameType == 4) {
						onFinish(key);
					}
				} else if (enemyDir == 11) {
					handlePlayerTurn();
				} else if (enemyDir == 10) {
					if (containsKey(key, okKeys)) {
						if (gameType == 1) {
							resetRaceState();
						} else if (gameType == 3) {
							resetGame(true);
						} else if (gameType == 2) {
							resetPhysics(true);
						} else if (gameType == 4) {
							generateTrack();
						}

						enemyDir = 2;
					} else if (isEqual(key, 13)) {
						backRequested2 = true;
					}
				} else if (!continuePressed && backPressed || enemyDir != 6 && enemyDir != 8 && enemyDir != 7) {
					if (backPressed) {
						enterPlayState();
					}
				} else {
					handleScoreboardKey(key);
				}
			}
			return;
		}
		if (!continuePressed && backPressed) {
			enterPlayState();
		} else {
			handleScoreboardKey(key);
		}
	}

	public static void handlePointerDown(int y) {
		// Pointer steering applies only to event type 3 while enemyDir is 5 or less.
		if (mode == 6 && enemyDir <= 5 && levelIndexes[levelIndex] == 3) {
			setSteering(y);
		}

	}

	public static boolean tick() {
		if (dirty) {
			dirty2 = true;
		}

		// This is checked before exitRequested, so a back request wins. Multi-player lists are
		// reset, except in game mode 3.
		if (backRequested2) {
			if (gameMode != 3 && playerCount > 1) {
				resetPlayers();
			}

			hitCount2 = 0;
			return false;
		}
		if (exitRequested) {
			return true;
		}
		// Returns true during play and in modes 8, 9 and 10 or state 7. Other states return false.
		if (mode != 8 && mode != 10 && mode != 9 && enemyDir != 7) {
			if (mode == 6) {
				byte gameType = levelIndexes[levelIndex];
				if (gameType == 1) {
					updateRace();
				} else if (gameType == 3) {
					updateGame2();
				} else if (gameType == 2) {
					updateRun();
				} else if (gameType == 4) {
					updateGame();
				}

				if (mode != 8 && mode != 9 && enemyDir != 6 && enemyDir != 8) {
					dirty2 = true;
				}

				return true;
			}
			return false;
		}
		dirty2 = true;
		return true;
	}

	public static void drawFrame2() {
		// Reset on every frame, so soft keys appear only when a state below sets them.
		lastMenu = -1;
		itemY = -1;
		if (mode != 8 && mode != 9) {
			byte gameType = levelIndexes[levelIndex];
			if (enemyDir >= 2 && enemyDir <= 5 || enemyDir == 10 || enemyDir == 11) {
				if (gameType == 1) {
					paintRace();
				} else if (gameType == 3) {
					drawScene();
				} else if (gameType == 2) {
					drawRun();
				} else if (gameType == 4) {
					drawRace();
				}

				if (gameMode == 3 && enemyDir == 10) {
					drawMessage(0, labels[68]);
					lastMenu = 24;
					itemY = 25;
				}

				if (enemyDir == 11) {
					drawMessage(0, (new StringBuffer()).append(players[activeSlot].name).append('\n')
							.append(resultText)
							.append('\n').append(labels[69]).toString());
					// The bar sits under the third text line, two line heights plus one pixel each
					// below y 10.
					drawHighlightBar(textWidth(256, labels[69]), 10 + (getFontHeight(256) + 1) * 2);
				}
			}

			if (enemyDir == 2) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(players[activeSlot].name);
				buffer.append("\n");
				// An attemptCount2 of -1 shows labels[60]. Otherwise the attempt number selects a
				// label from 61 on; for example, attempt 2 shows labels[62].
				if (attemptCount2 != -1) {
					buffer.append(labels[61 + attemptCount2 - 1]);
				} else {
					buffer.append(labels[60]);
				}

				buffer.append("\n");
				buffer.append(labels[69]);
				drawMessage(0, buffer.toString());
				drawHighlightBar(textWidth(256, labels[69]), 10 + (getFontHeight(256) + 1) * 2);
				dirty2 = true;
			} else if (enemyDir == 9) {
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(4608172);
				graphics.fillRect(100, 0, 10, 128);
				int fontHeight = getFontHeight(256);
				drawFrame(fontHeight, fontHeight, 128 - fontHeight * 2, 128 - fontHeight * 2 - 2, 5315840, 13145600, 1);
				drawTextList(graphics, 256, fontHeight * 2, fontHeight * 2, selectedItem);
				boolean canScrollUp = false;
				if (selectedItem > 0) {
					canScrollUp = true;
				}

				boolean canScrollDown = false;
				if (selectedItem < maxItems) {
					canScrollDown = true;
				}

				drawScrollArrows(canScrollUp, canScrollDown);
				lastMenu = 40;
				itemY = 44;
			} else if (enemyDir == 1) {
				drawLevelIntro();
				dirty2 = true;
			} else if (enemyDir == 6) {
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(4608172);
				graphics.fillRect(100, 0, 10, 128);
				drawScoreboard();
				dirty2 = false;
				lastMenu = 40;
				itemY = -1;
			} else if (enemyDir == 8 || enemyDir == 7) {
				drawScoreboard();
				if (enemyDir == 8) {
					dirty2 = false;
				}
			}

			drawSoftKeys(lastMenu, itemY);
			dirty = false;
			return;
		}
		drawScoreboard();
		drawSoftKeys(lastMenu, itemY);
	}

	public static void loadLevelNames() {
		hudLabels = new String[10];
		pauseFrames = -2;
		deathCount = 1;
		ammo = -1;
		coins = frameCounter;
		int count = 0;

		try {
			byte[] data = readRecord("ppgdefnames");
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			// Record layout: one count byte, then for each name a length byte followed by that
			// many bytes. Reading past the end gives a length of -1, and more than 10 names
			// overruns the array. Both throw and are ignored, keeping the names already read.
			count = stream.read();

			for (int index = 0; index < count; index++) {
				byte[] buf = new byte[stream.read()];
				stream.read(buf, 0, buf.length);
				hudLabels[index] = new String(buf);
			}
		} catch (Exception exception1) {
		}

		// fill the remaining slots with default names
		for (int i = count; i < 10; i++) {
			// Default names follow the slot number, so slot 3 becomes playman4.
			hudLabels[i] = (new StringBuffer("playman")).append(i + 1).toString();
		}

		clearKeys();
	}
}
