import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Game canvas: event state updates, key handling and scene drawing.
public class GameCanvas  extends FullCanvas implements Runnable {
	
	public static int[]      upKeys          = {19, 70};
	public static int[]      downKeys        = {18, 76};
	public static int[]      selectKeys      = {73, 14, 10, 13, 15};
	public static int[]      rightKeys       = {74, 16};
	public static int[]      leftKeys        = {72, 17};
	public static int[]      downKeysAlt     = {76, 18};
	public static int[]      confirmKeys     = {14, 73, 15};
	public static int[]      fireKeys        = {73, 72, 74};
	public static int[]      softKeys        = {14, 15};
	
	public static DataInputStream dataIn;
	public static boolean active = true;
	
	private static Font      smallFont       = Font.getFont(0, 0, 8);   // Small font: SYSTEM/PLAIN/SMALL
	private static Font      largeFont       = Font.getFont(64, Font.STYLE_BOLD, 0); // Bold font: PROPORTIONAL/BOLD/MEDIUM
	
	private static int       clipX              = 0;                            // Clipping rectangle X
	public static int        currentTime;                                       // Current time
	public static int        speedFactor;                                       // Speed factor
	public static int        blinkTime;                                         // Blink time
	
	public static int []     indexBuffer;
	public static String []   labelTexts;   

	public static short frameData[][]       = new short[7][];               // Sprite tables
	
	private static boolean   paused            = false;                           // Pause flag
	public static Graphics   graphics;
	
	private static boolean exitRequested2;
	
	public static boolean dirty2;
	public static boolean dirty;
	
	public static int[] sinTable;
	public static int[] cosTable;
	
	public static int maxItems;

	public static final byte animSteps[];
	
	public static PlayerRecord[] players;
	public static int activeSlot;
	public static byte enemyDir;
	public static byte gameMode;
	public static boolean endFlag;
	
	public static String timeText;
	public static byte   attemptCount2;
	public static int    phaseStartTime;
	public static int    raceStartTime;
	public static boolean collided;
	public static int    bonusScore;
	public static int    elapsed;
	public static int    attemptCount;
	public static int    heading;
	public static int    lockHeading;
	public static int    extraLives;
	public static int    animFrame;
	public static int    distanceTravelled;
	public static String resultText;
	public static boolean canContinue;
	public static int    fieldX;
	public static int    wheelPos;
	public static int    targetX;
	public static boolean offRoad;
	public static int    areaWidth;
	public static boolean blinkOn3;
	public static int    counter;
	public static int    colCount;
	public static int    difficulty;
	public static int    bullets;
	public static int    hitCount;
	
	public static int    lastKeyTime;
	public static int    lastKeyCode;
	public static int    scrollOffset;
	public static boolean flashOn;
	public static boolean gameRunning;
	public static int    fieldWidth;
	public static boolean dirty4;
	public static byte[] backgroundBytes;
	public static short[] backgroundShorts;
	
	public static final int[] scoreSteps;           // Spacing between side markers

	public static int    baseDamage;
	public static int    accuracy;
	public static byte   rotation;
	public static short markerOffsets[];
	public static int    alertLevel;
	public static int    ammoMax;
	public static int    nodeCount;
	public static boolean flipped;
	public static int    lastCursor;
	public static int    coinValue;
	public static byte   soundId;
	public static int    angleSteps;
	public static int    adChance;
	public static int    agility;
	public static int    rankPoints;
	public static int    chainLength;
	
	
	// === REINICIAR EL ESTADO DE LA CARRERA ===
	public static void resetRace(boolean resetAttempts) {
		timeText = "00:00.00";
		if (resetAttempts) {
			attemptCount2 = 1;
		}
		dirty4 = false;
		difficulty = 8;
		// wheelPos is fixed point with 9 fraction bits, so wheelPos >> 9 is the marker's screen x.
		// 32768 >> 9 = 64 puts it at the centre of the 128-pixel screen.
		wheelPos = 32768;
		offRoad = false;
		fieldX = 2;
		bullets = 2;
		hitCount = 2;
		lastKeyTime = currentTime;
		lastKeyCode = 72;
		animFrame = 0;
		scrollOffset = -32;
		flashOn = false;
		phaseStartTime = currentTime;
		dirty2 = true;
		gameRunning = false;
	}
	
	/**
	 * Limpia recursos del bucle de juego
	 */
	public static void releaseBuffers() {
		unloadSprites(0);
		releaseSound(0);
		backgroundBytes = null;
		backgroundShorts = null;
	}
	
	
	/**
	 * Actualiza la fase de carrera
	 */
	public static void updateGame2() {
		// Each animation frame uses 13 consecutive entries of backgroundBytes, so animFrame steps
		// by 13 and animFrame / 13 is the frame number.
		int frameIdx = animFrame / 13;
		
		// Transición inicial
		if (enemyDir == 3) {
			enemyDir = 4;
			phaseStartTime = currentTime;
			raceStartTime = currentTime;
			distanceTravelled = currentTime;
			fieldX = 2;
			dirty2 = true;
		}
		
		// Fase 3: solo oscila el indicador
		if (fieldX == 3) {
			// The table index wraps at 180, so only the first 180 entries are read while the
			// indicator oscillates.
			counter = 35 - ((sinTable[(currentTime >> 2) % 180] * 70 / 2) >> 16);
			return;
		}
		
		if (enemyDir == 4) {
			phaseStartTime = currentTime;
			
			if (fieldX == 2 || fieldX == 4) {
				if (fieldX == 4) {
					// Frame 4 gives -32 and frame 8 gives 0.
					scrollOffset = -32 + ((frameIdx - 4) << 3);
				}
				
				// backgroundShorts holds one duration per frame. The value 32767 makes its frame
				// advance at once. Landing on a frame whose value is 32767 moves the phase on by
				// one, from 2 to 3 or from 4 to 5.
				if (backgroundShorts[frameIdx] == 32767 || currentTime - distanceTravelled >= backgroundShorts[frameIdx]) {
					animFrame += 13;
					frameIdx++;
					
					if (frameIdx == 16) {
						playSound(1, 128, 1);
						gameRunning = true;
					}
					
					if (frameIdx == 25) {
						fieldX = 5;
						scrollOffset = 0;
						phaseStartTime = currentTime;
						colCount = currentTime;
						distanceTravelled = currentTime;
						raceStartTime = currentTime;
					} else if (backgroundShorts[frameIdx] == 32767) {
						fieldX++;
						dirty4 = true;
					}
					
					distanceTravelled = currentTime;
				}
			} else if (fieldX == 5) {
				if (anyKeyHeld(leftKeys)) {
					// Reversing direction restarts the speed at a small random value. Holding the
					// same direction adds 2 per update.
					if (hitCount > 0) {
						hitCount = -(randomPositive() % 3);
					} else {
						hitCount -= 2;
					}
					bullets = 0;
				} else if (anyKeyHeld(rightKeys)) {
					if (hitCount < 0) {
						hitCount = randomPositive() % 3;
					} else {
						hitCount += 2;
					}
					bullets = 0;
				}
				
				if (anyKeyHeld(leftKeys) || anyKeyHeld(rightKeys)) {
					wheelPos += (hitCount * speedFactor) << 2;
				} else {
					wheelPos += (bullets * speedFactor) << 2;
				}
				
				// Keeps the marker x within 29..99: 14848 >> 9 = 29 and 50688 >> 9 = 99.
				if (wheelPos >> 9 < 29) {
					wheelPos = 14848;
				}
				if (wheelPos >> 9 > 99) {
					wheelPos = 50688;
				}
				
				if (!anyKeyHeld(leftKeys) && !anyKeyHeld(rightKeys)) {
					if (currentTime - lastKeyTime >= 100) {
						if (anyKeyHeld(leftKeys)) {
							bullets += 2;
						} else if (anyKeyHeld(rightKeys)) {
							bullets -= 2;
						} else if (containsKey(lastKeyCode, leftKeys)) {
							bullets += 2;
						} else if (containsKey(lastKeyCode, rightKeys)) {
							bullets -= 2;
						}
						lastKeyTime = currentTime;
					}
				}
				
				// Off the track the band narrows by 3 every 300 ms. On the track it narrows once a
				// second, by 3 if the marker is more than 17 pixels from the centre, otherwise by
				// 1.
				if (offRoad && currentTime - colCount >= 300) {
					counter -= 3;
					colCount = currentTime;
				} else if (currentTime - colCount >= 1000) {
					if (Math.abs(64 - (wheelPos >> 9)) > 17) {
						counter -= 3;
					} else {
						counter--;
					}
					colCount = currentTime;
				}
				
				if (counter <= 0) {
					finishRound();
				}
				
				// The marker must stay within 64 ± counter. When it first leaves, the off-road
				// timer and the blink timer both start. Staying out for 1500 ms ends the round.
				if (wheelPos >> 9 > 64 + counter || wheelPos >> 9 < 64 - counter) {
					if (!offRoad) {
						offRoad = true;
						targetX = currentTime;
						blinkOn3 = true;
						areaWidth = currentTime;
					}
					if (currentTime - targetX >= 1500) {
						finishRound();
					}
					if (currentTime - areaWidth >= 300) {
						blinkOn3 = !blinkOn3;
						areaWidth = currentTime;
						if (blinkOn3) {
							playSound(19, 128, 1);
						}
					}
				} else {
					offRoad = false;
				}
				
				if (currentTime - distanceTravelled >= 300) {
					flashOn = !flashOn;
					distanceTravelled = currentTime;
				}
				
				// finishRound above may already have moved the phase to 7 or 8. This check stops
				// the clock from running on after the round has ended in this same update.
				if (fieldX != 7 && fieldX != 8) {
					updateElapsed();
				}
			} else if (fieldX == 7 || fieldX == 8) {
				if (fieldWidth < 100) {
					fieldWidth += 10;
					// Reaching exactly 100 is bumped to 101 so the next check clamps it and plays
					// the sound. The sound plays once, whether the bar lands on 100 or overshoots.
					if (fieldWidth == 100) {
						fieldWidth++;
					}
				}
				if (fieldWidth > 100) {
					fieldWidth = 100;
					playSound(2, 128, 1);
				}
				
				if (currentTime - distanceTravelled >= backgroundShorts[frameIdx]) {
					animFrame += 13;
					frameIdx++;
					
					if ((fieldX == 7 && frameIdx == 42) || (fieldX == 8 && frameIdx == 58)) {
						fieldX = 10;
						enemyDir = 5;
					}
					distanceTravelled = currentTime;
				}
			}
		}
		
		// Pasar a resultados
		if (enemyDir == 5 && currentTime - phaseStartTime >= 1000) {
			resultText = timeText;
			enemyDir = 11;
			dirty2 = true;
		}
	}
	
	/**
	 * Dibuja la escena de la carrera
	 */
	public static void drawScene() {
		int frameIdx = animFrame / 13;
		int sceneHeight, centerY;
		
		// Fase 3: solo se redibuja el indicador
		if (fieldX == 3) {
			setClipRect(graphics, 0, 0, 128, 128);
			drawSpriteAt(graphics, 3, 64, 17, 17, 0);
			// The sprite ID depends on whether the band half-width is above 17.
			drawSpriteAt(graphics, 60 - (counter > 17 ? 1 : 0), 22, 33, 40, 0);
			drawSpriteAt(graphics, 60 - (counter > 17 ? 1 : 0), 106, 33, 36, 0);
			setClipRect(graphics, 64 - counter, 17, counter << 1, 13);
			drawSpriteAt(graphics, 4, 64, 18, 17, 0);
			
			// Only the indicator is repainted in phase 3 unless a full redraw is pending.
			if (!dirty && !dirty4) {
				return;
			}
			
			if (dirty4) {
				dirty4 = false;
			}
			setClipRect(graphics, 0, 0, 128, 128);
		}
		
		// Configurar geometría de la escena
		sceneHeight = interpolateY(103, 105);
		
		if (fieldX < 7) {
			fieldWidth = sceneHeight - backgroundBytes[animFrame + 12];
			if (fieldX == 10) {
				fieldWidth = sceneHeight;
			}
		}
		
		centerY = interpolateY(-10, 0);
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, centerY);
		drawBanner(0, centerY);
		centerY += 39;
		
		final int treeSpriteId = gameMode == 3 ? 61 : 49;
		for (int x = 0; x < 128; x += 64) {
			drawSpriteAt(graphics, treeSpriteId, x, centerY, 36, 0);
			drawSpriteAt(graphics, treeSpriteId, x, centerY, 20, 0);
		}
		centerY += 26;
		
		for (int x = -15; x < 128; x += 128) {
			drawSpriteAt(graphics, 53, x, centerY, 20, 0);
		}
		centerY += 19;
		
		// Suelo
		graphics.setColor(0xFFDF00);
		graphics.fillRect(0, centerY, 128, 128 - centerY);
		
		drawSpriteAt(graphics, 18, 49, sceneHeight - 7, 20, 0);
		drawSpriteAt(graphics, 11 + backgroundBytes[animFrame + 9], 64 - backgroundBytes[animFrame + 10], 
			sceneHeight - backgroundBytes[animFrame + 11], 20, 0);
		drawSpriteAt(graphics, 13 + backgroundBytes[animFrame + 3], 64 - backgroundBytes[animFrame + 4], 
			sceneHeight - backgroundBytes[animFrame + 5], 20, 0);
		
		// Desplazamiento lateral según la posición del volante
		int roadOffsetX = fieldX == 5 ? ((wheelPos >> 9) - 64) / 7 : 0;
		int leftX = 50 + roadOffsetX;
		int rightX = 78 + roadOffsetX;
		
		graphics.setColor(0x8B6300);
		int w0 = getSpriteWidth(0);
		graphics.fillRect(leftX - (w0 >> 1), sceneHeight - 1, 
			(rightX - leftX) + w0, 3);
		
		graphics.setColor(0x7F7F7F);
		graphics.drawLine(47 + roadOffsetX, fieldWidth - roadOffsetX - 1, 
			80 + roadOffsetX, fieldWidth + roadOffsetX - 1);
		graphics.setColor(0xCCCCCC);
		graphics.drawLine(47 + roadOffsetX, fieldWidth - roadOffsetX, 
			80 + roadOffsetX, fieldWidth + roadOffsetX);
		graphics.setColor(0x7F7F7F);
		graphics.drawLine(47 + roadOffsetX, fieldWidth - roadOffsetX + 1, 
			80 + roadOffsetX, fieldWidth + roadOffsetX + 1);
		
		// Marcadores laterales
		graphics.setColor(0x8B6300);
		for (int i = 1; i <= 3; i++) {
			leftX -= scoreSteps[i - 1];
			rightX += scoreSteps[i - 1];
			int grassW = getSpriteWidth(i - 1);
			int grassH = getSpriteHeight(i - 1) >> 1;
			
			graphics.fillRect(leftX - (grassW >> 1), sceneHeight - (grassH >> 1), grassW, grassH);
			graphics.fillRect(rightX - (grassW >> 1), sceneHeight - (grassH >> 1), grassW, grassH);
			
			// Each marker pair tilts with the road, by half the offset per step outward.
			drawSpriteAt(graphics, i - 1, leftX, fieldWidth + -roadOffsetX * i / 2, 3, 0);
			drawSpriteAt(graphics, i - 1, rightX, fieldWidth + roadOffsetX * i / 2, 3, 0);
		}
		
		int treeId = 15 + backgroundBytes[animFrame];
		if (fieldX == 5 && frameIdx == 25) {
			int xOff = (wheelPos >> 9) - 64;
			if (xOff < -15 || xOff > -15) {
				treeId = 17;
			}
			if (flashOn) {
				treeId = 16;
			}
		}
		drawSpriteAt(graphics, treeId, 64 - backgroundBytes[animFrame + 1], 
			sceneHeight - backgroundBytes[animFrame + 2], 20, 0);
		
		int hudX = 64 - backgroundBytes[animFrame + 7];
		int hudY = sceneHeight - backgroundBytes[animFrame + 8];
		int hudId = 6 + backgroundBytes[animFrame + 6];
		
		if (fieldX == 5 && frameIdx == 25) {
			int xOff = (wheelPos >> 9) - 64;
			if (xOff < -15) {
				hudId = 9;
				hudX = 45;
				hudY = 58;
			}
			if (xOff > 15) {
				hudId = 10;
				hudX = 50;
				hudY = 59;
			}
		}
		drawSpriteAt(graphics, hudId, hudX, hudY, 20, 0);
		
		// Info overlay
		if (enemyDir == 4) {
			// Borde rojo si se sale de la pista
			if (offRoad && blinkOn3) {
				graphics.setColor(0xFF0000);
				graphics.fillRect(0, 0, 128, 4);
				graphics.fillRect(0, 4, 4, 128);
				graphics.fillRect(124, 0, 4, 128);
				graphics.fillRect(0, 124, 128, 4);
			}
			
			drawSpriteAt(graphics, 3, 64, 17, 17, 0);
			if (fieldX >= 3) {
				setClipRect(graphics, 64 - counter, 17, counter << 1, 13);
				drawSpriteAt(graphics, 4, 64, 18, 17, 0);
				setClipRect(graphics, 0, 0, 128, 128);
				
				if (gameRunning) {
					drawSpriteAt(graphics, 55, 22, 33, 40, 0);
					drawSpriteAt(graphics, 57, 106, 33, 36, 0);
				}
			}
			
			// Marcador del volante
			if (fieldX >= 5) {
				int diff = Math.abs(64 - (wheelPos >> 9));
				int speedY = 22;
				if (diff > 0) {
					if (diff < 4) speedY++;
					else if (diff < 20) speedY += 2;
					else if (diff < 30) speedY += 3;
					else speedY += 4;
				}
				drawSpriteAt(graphics, 5, wheelPos >> 9, speedY, 17, 0);
			}
			
			// Tiempo
			drawSpriteAt(graphics, 54, 64, 128, 33, 0);
			drawTextWithFont(graphics, 0x100, timeText, 64, 123, 33);
		}
	}
	
	// === MANEJAR LAS TECLAS DURANTE LA CARRERA ===
	public static void handleKey2(int keyCode) {
		// Pulsación durante la fase 3
		if (fieldX == 3 && containsKey(keyCode, fireKeys)) {
			playSound(0, 128, 1);
			// The band half-width is kept at 2 or more before the race phase starts.
			if (counter < 2) counter = 2;
			fieldX = 4;
			distanceTravelled = currentTime;
			wheelPos = 32768;
			animFrame += 13;
			return;
		}
		
		// Finalizar durante el resumen
		if (enemyDir == 5) {
			resultText = timeText;
			enemyDir = 11;
			return;
		}
		
		if (enemyDir != 4) return;
		
		// Salir tras la animación final
		if (fieldX == 10 && keyCode == 73) {
			resultText = timeText;
			enemyDir = 11;
		}
	}
	// Recuerda la última tecla de dirección pulsada
	public static void setSteering(int key) {
		if (containsKey(key, leftKeys)) {
			bullets = hitCount;
			lastKeyCode = key;
		} else if (containsKey(key, rightKeys)) {
			bullets = hitCount;
			lastKeyCode = key;
		}
	}
	
	// Finaliza ronda actual
	public static void finishRound() {
		if (elapsed <= 0) {
			elapsed = 10;
			timeText = "00.01";
		}
		if (elapsed <= 3000) {
			bonusScore = 0;
		} else {
			// Time beyond 3000 earns one bonus point per 96. For example, elapsed 12600 gives 100.
			bonusScore = (elapsed - 3000) / 96;
		}
		players[activeSlot].record(elapsed, bonusScore,
			(elapsed < 60000 ? timeText.substring(3) : timeText));
		// The result chooses the closing animation: frame 26 (338 / 13) ending at frame 42, or
		// frame 43 (559 / 13) ending at frame 58.
		if (elapsed >= 15000) {
			fieldX = 7;
			animFrame = 338;
		} else {
			fieldX = 8;
			animFrame = 559;
		}
	}
	
	// === INTERPOLAR la posición Y basada en el estado ===
	public static int interpolateY(int minVal, int maxVal) {
		// From frame 15 the value moves toward maxVal. For example, (103, 105) gives 104 at frame
		// 15 and 105 at frame 20.
		if (fieldX >= 7) return maxVal;
		if (fieldX >= 4 && fieldX < 7) {
			int progress = animFrame / 13;
			if (progress >= 15) {
				return minVal + progress * (maxVal - minVal) / 20;
			}
		}
		return minVal;
	}
	// === CARGAR RECURSOS E INICIAR EL EVENTO ===
	public static void startGame() {
		loadSprites(6);
		loadSound(5);
		loadStrings(5);
		boolean isNewGame = false;
		if (!canContinue) {
			// Reiniciar las distancias mostradas
			int i = 0;
			while (i < players.length) {
				players[i].distanceText = "0.00m";
				i++;
			}
		}
		markerOffsets = new short[27];
		// A continued game keeps its attempt count unless it is -1.
		boolean hasReplay = canContinue && attemptCount2 != -1;
		if (!hasReplay) {
			isNewGame = true;
		}
		resetPhysics(isNewGame);
	}
	
	public static void resetPhysics(boolean shouldRandomize) {
		for (int i = 0; i < 27; i++) {
			// The markers start 100 apart, at 200..2800.
			markerOffsets[i] = (short)(200 + i * 100);
		}
		if (shouldRandomize) {
			attemptCount2 = 1;
		}
		adChance = 0;
		agility = 70;
		baseDamage = 0;
		rotation = 2;
		ammoMax = 1;
		extraLives = 14;
		heading = 0;
		alertLevel = 0;
		nodeCount = 0;
		lockHeading = -1;
		flipped = false;
		collided = false;
		animFrame = 0;
		timeText = "0.00m";
		lastCursor = currentTime;
	}
	
	/**
	 * Limpia todos los recursos del juego (unloadSprites, releaseSound, markerOffsets)
	 */
	public static void stopGame() {
		markerOffsets = null;
		unloadSprites(6);
		releaseSound(5);
		clearStrings(5);
	}
	
	public static void updateRun() {
		if (enemyDir == 3) {
			enemyDir = 4;
			coinValue = currentTime;
			lastCursor = currentTime;
			endFlag = true;
		}
		if (enemyDir != 4) return;
		
		// Go to the result screen after one second
		if ((rotation == 6 || rotation == 9) && currentTime - lastCursor >= 1000) {
			resultText = timeText;
			enemyDir = 11;
		}
		
		// Advance from phase 2 after 500ms
		if (rotation == 2 && currentTime - lastCursor > 500) {
			rotation = 3;
			lastCursor = currentTime;
		}
		
		if (rotation == 3) {
			if (containsKey(nodeCount, leftKeys) && !flipped) {
				// Valorar la pulsación según el ángulo fijado
				flipped = true;
				// heading is in degrees with 8 fraction bits. The press counts only if it locked
				// between 110 and 180 degrees (heightLevel 0..70). For example, locking at 170
				// degrees gives diff 60, which adds 8 to extraLives and 31 to ammoMax.
				int heightLevel = 180 - (lockHeading >> 8);
				if (heightLevel >= 0 && heightLevel <= 70) {
					playSound(15, 128, 1);
					if (heightLevel > 47) {
						if (ammoMax > 1) ammoMax--;
					} else {
						int diff = 70 - heightLevel;
						extraLives += diff / 7;
						int boost = 1 + diff / 2;
						ammoMax += boost;
						if (ammoMax > 145) ammoMax = 145;
					}
				} else {
					playSound(16, 128, 1);
					collided = true;
					if (ammoMax > 1) ammoMax /= 2;
					extraLives /= 2;
					if (extraLives < 14) extraLives = 14;
				}
			}
			
			// Avanzar la animación
			if (currentTime - lastCursor >= 500 - ammoMax * 4) {
				animFrame++;
				if (animFrame == 7) animFrame = 0;
				lastCursor = currentTime;
			}
			
			// Nivel que crece con el tiempo
			alertLevel = (currentTime - coinValue) * 47 / 9000;
			if (alertLevel > 47) {
				// Tiempo agotado
				playSound(21, 128, 1);
				rotation = 6;
				lastCursor = currentTime;
				clearKeys();
				return;
			}
			
			// Avanzar el ángulo
			int prevHeight = heading >> 8;
			heading += extraLives * speedFactor << 1;
			
			// Passing 180 degrees without a locked press counts as a miss. It takes the same
			// penalty as a press outside the window.
			if (nodeCount == 0 && prevHeight < 180 && (heading >> 8) > 180) {
				playSound(16, 128, 1);
				collided = true;
				if (ammoMax > 1) ammoMax /= 2;
				extraLives /= 2;
				if (extraLives < 14) extraLives = 14;
			}
			
			// A full turn wraps the angle and clears the lock, so the next turn can be scored
			// again.
			if ((heading >> 8) >= 360) {
				heading -= 360 << 8;
				lockHeading = -1;
				collided = false;
				flipped = false;
				nodeCount = 0;
			}
		} else if (rotation == 4) {
			// Avanzar la animación
			if (currentTime - lastCursor >= 125) {
				animFrame++;
				if (animFrame == 8) {
					playSound(20, 128, 1);
					rotation = 7;
				}
				lastCursor = currentTime;
			}
		} else if (rotation == 5 && currentTime - lastCursor >= 1000) {
			// Pasar a la fase 7 tras un segundo
			playSound(20, 128, 1);
			rotation = 7;
		} else if (rotation == 7 && currentTime - lastCursor >= 66) {
			// Avanzar la trayectoria
			adChance += rankPoints;
			agility += chainLength;
			chainLength -= 10;
			accuracy = agility << 16;
			
			// The distance is in centimetres. For example, 1205 shows as "12,05m".
			int meters = adChance / 100;
			int centimeters = adChance % 100;
			timeText = meters + "," +
					(centimeters < 10 ? "0" + centimeters : "" + centimeters) + "m";
			
			// Landing below height -32 shifts the distance and all markers by the same random
			// amount. The bonus scales so that a distance of 2267 earns 250.
			if (agility <= -32) {
				// Aterrizaje
				playSound(19, 128, 1);
				int shake = 10 - randomPositive() % 20;
				int i = 0;
				while (i < 27) {
					markerOffsets[i] -= shake;
					i++;
				}
				adChance += shake;
				
				meters = adChance / 100;
				centimeters = adChance % 100;
				timeText = meters + "," +
						(centimeters < 10 ? "0" + centimeters : "" + centimeters) + "m";
				
				bonusScore = adChance * 250 / 2267;
				players[activeSlot].record(adChance, bonusScore, timeText);
				agility = -32;
				rotation = 8;
				animFrame = 0;
				lastCursor = currentTime;
			}
			
			// Desplazar los marcadores según la distancia recorrida
			int scrollDelta = adChance - baseDamage;
			for (int i = 0; i < 27; i++) {
				markerOffsets[i] -= scrollDelta;
			}
			baseDamage = adChance;
			lastCursor = currentTime;
			soundId++;
		} else if (rotation == 8 && currentTime - lastCursor >= 66) {
			if (++animFrame == animSteps.length) {
				rotation = 9;
			}
			lastCursor = currentTime;
		}
	}

	public static void onKeyAction(int key) {
		if (rotation == 1) {
			rotation = 2;
			lastCursor = currentTime;
			coinValue = currentTime;
		} else if (rotation == 3) {
			if (containsKey(key, leftKeys) && lockHeading == -1) {
				nodeCount = key;
				lockHeading = heading;
			} else if (containsKey(key, rightKeys) && alertLevel >= 24) {
				// Calcular la velocidad inicial a partir del ángulo
				if ((heading >> 8) > 180) {
					heading = 2;
				} else if ((heading >> 8) > 88) {
					heading = 88;
				} else {
					// Because + binds tighter than >>, this is (heading + 45*256) >> 1, the
					// average of the current angle and 45 degrees. For example, 40 degrees (10240)
					// gives (10240 + 11520) >> 1 = 10880, which is 42 degrees.
					heading = heading + 45 * 256 >> 1;
				}
				
				// Launch speed is held within 108..145.
				if (ammoMax < 108) ammoMax = 108;
				if (ammoMax > 145) ammoMax = 145;
				
				rankPoints = cosTable[(heading >> 8) % 360] * ammoMax >> 16;
				chainLength = sinTable[(heading >> 8) % 360] * ammoMax >> 16;
				// The vertical speed drops by 10 per step from height agility (70 at start). The
				// root of vy² + 40·agility gives the number of steps until the height returns to
				// zero.
				int disc = chainLength * chainLength - -0x28 * agility;
				angleSteps = 0;
				if (disc >= 0) {
					angleSteps = (-chainLength - isqrt(disc)) / -10;
				}
				angleSteps = angleSteps * 100 / 987;
				rotation = 4;
				lastCursor = currentTime;
				soundId = 0;
			}
		} else if (rotation == 6 || rotation == 9) {
			// Skip result screens
			resultText = timeText;
			enemyDir = 11;
		}
	}
}
