import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleEngine {

  public static boolean running;
  public Image[] images;
  public static short[] shortTable;
  public static byte[] byteTable;
  public static short[] animStarts;
  public static short[] animLengths;
  public static short[] frameIds;
  public static short[] frameDurations;
  public static short[] moduleX;
  public static short[] moduleY;
  public static short[] moduleWidths;
  public static short[] moduleHeights;
  public static byte[] moduleFlags;
  public static short[] frameSeqJ;
  public static short[] frameSeqK;
  public static byte[] byteBuffer2;
  public static int nextState = 0;
  public static int cursorRow = 0;
  public static int hudGap;
  public static int cursor;
  public static int maxScrollStep = 16;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int focusCol = 0;
  public static int scrollPos = 0;
  public static int screenWidth;
  public static int screenHeight;
  public static int areaWidth;
  public static int areaHeight;
  public static int cellHeight;
  public static int clipY2;
  public static int hitIndex = -1;
  public static int[] slotValues = new int[8];
  public static int[] pendingValues = new int[8];
  public static int cursorX3;
  public static int cursorY2;
  public static int cursorX4;
  public static int cursorY3;
  public static int anchorX3;
  public static int anchorY2;
  public static int anchorX;
  public static int anchorY;
  public static int camX;
  public static int camY;
  public static Image backgroundImage;
  public static Graphics activeGraphics;
  public static boolean paused2 = false;
  public static int clipWidth;
  public static Font2[] fonts = new Font2[3];
  private static int lastCacheKey = -1;
  private static char[][] textLines;
  private static int lineCount2 = 0;
  public static Hashtable cache;
  public static boolean enabled = true;
  public static int viewHeight;
  public static int viewWidth;
  private static long lastTime;
  public static String statusText;
  public static int level;
  public static int menuIndex;
  public static boolean loaded;
  public static boolean finished = false;
  public static boolean firstRun = true;
  public static String message;
  public static boolean soundOn = true;
  public static boolean vibrationOn = true;
  public static int score;
  public static boolean hasSelection = false;
  public static int maxHits;
  public static int boardSize = 8;
  public static int worldWidth;
  public static int worldHeight;
  public static DataInputStream input;
  public static short[] mapData;
  private static Vector queue;
  public static boolean bonusActive;
  public static int burstCount;
  public static boolean debugEnabled = false;

  // Category 0 runs per-frame actions, 3 draws, 1 sets up a slot's parameters,
  // 2 tears a slot down, any other runs a one-shot command.
  public static final void applyEffect(int category, Unit unit, int entityIndex, int handle, int value, int effectIndex, Object extra) {
    if(category == 0) {
      if(Unit.flags[handle] != 0) {
        return;
      }
      // byteBuffer2 holds a per-entry pacing state for positive values. In state 0, value is added
      // to frameSeqK. State 1 skips every later positive call. State 2 replays baseRate. Any other
      // state replays the accumulated total.
      short baseRate = frameSeqJ[entityIndex];
      byte direction = byteBuffer2[entityIndex];
      if(value > 0) {
        if(direction == 0) {
          frameSeqK[entityIndex]+= value;
          // For example, with baseRate 10, frameSeqK 8 and value 4, the total becomes 12. That
          // exceeds 10, so 10 is passed on, 2 stays in frameSeqK, and the state becomes 2. A total
          // of 10 or less instead parks the entry in state 1 and runs nothing.
          if(value < baseRate) {
            if(frameSeqK[entityIndex] <= baseRate) {
              byteBuffer2[entityIndex] = 1;
              return;
            }
            value = baseRate;
            frameSeqK[entityIndex]-= value;
            byteBuffer2[entityIndex] = 2;
          } else {
            value = frameSeqK[entityIndex];
            byteBuffer2[entityIndex] = 3;
          }
        } else if(direction == 1) {
          return;
        } else if(direction == 2) {
          value = baseRate;
        } else {
          value = frameSeqK[entityIndex];
        }
      }
      switch(entityIndex) {
        case 0: {
          clampToScreen(unit, handle);
          return;
        }
        case 1: {
          moveUnit(unit, handle, value);
          return;
        }
        case 2: {
          moveEntityByVelocity(unit, handle, value);
          return;
        }
        case 3: {
          moveActor(unit, handle, value);
          return;
        }
        case 4: {
          resolveCollision(unit, handle, value);
          return;
        }
        case 5: {
          return;
        }
        case 6: {
          updateSupply(unit, handle, value);
          return;
        }
        case 7: {
          scanTargets(unit, handle, value);
          return;
        }
        case 8: {
          applyStrikeRight(unit, value);
          return;
        }
        case 9: {
          reduceStamina(unit, handle, value);
          return;
        }
        case 10: {
          updateAttackTarget(unit, handle, value);
          return;
        }
        case 11: {
          retreatActor(unit, handle, value);
          return;
        }
        case 12: {
          return;
        }
        case 13: {
          return;
        }
        case 14: {
          advanceAnimation(unit, handle, value);
          return;
        }
        case 15: {
          applyFullDamage(unit, handle, value);
          return;
        }
        case 16: {
          return;
        }
        case 17: {
          aimAtTarget(unit, value);
          return;
        }
        case 18: {
          return;
        }
        case 19: {
          return;
        }
        case 20: {
          engageNearestTarget(unit, handle);
          return;
        }
        case 21: {
          updateChase(unit, handle);
          return;
        }
        case 22: {
          updateAlert(unit, handle);
          return;
        }
        case 23: {
          updateEntityState(unit, handle);
          return;
        }
        case 24: {
          resolveOverlap(unit, handle);
          return;
        }
        case 25: {
          steerActor(unit, handle);
          return;
        }
        case 26: {
          resolveChain(unit, handle);
          return;
        }
        case 27: {
          seekPath(unit, handle);
          return;
        }
        case 28: {
          applyGuard(unit, value);
          return;
        }
        case 29: {
          return;
        }
        case 30: {
          applyDashRecover(unit, value);
          return;
        }
        case 31: {
          applyBoost(unit, handle, value);
          return;
        }
        case 32: {
          return;
        }
        case 33: {
          addProgress(unit, handle, value);
          return;
        }
        case 34: {
          updateTimer(unit, handle);
          return;
        }
        case 35: {
          initSpriteDefaults(unit, value);
          return;
        }
        case 36: {
          return;
        }
        case 37: {
          playSound(unit, handle);
          return;
        }
        case 38: {
          applyIdleCheck(unit, handle);
          return;
        }
        case 39: {
          finishActor(unit, handle);
          return;
        }
        case 40: {
          tickResources(handle, value);
          return;
        }
        case 41: {
          stepEntity(unit, handle, value);
          return;
        }
        case 42: {
          advanceMovement(unit, handle, value);
          return;
        }
      }
      return;
    }
    if(category == 3) {
      // Category 3 handlers receive extra as a Graphics. Categories 1 and the one-shot commands
      // cast it to short[], so callers must match the category.
      if(Unit.flags[handle + 0] != 0) {
        return;
      }
      switch(entityIndex) {
        case 44: {
          return;
        }
        case 45: {
          drawBar(unit, handle, (Graphics)extra);
          return;
        }
        case 46: {
          drawSlot(handle, (Graphics)extra);
          return;
        }
        case 47: {
          drawPair(handle, (Graphics)extra);
          return;
        }
        case 48: {
          drawLabel(unit, handle, (Graphics)extra);
          return;
        }
        case 49: {
          return;
        }
        case 50: {
          drawScroll(unit, handle, (Graphics)extra);
          return;
        }
        case 51: {
          drawIcon(unit, handle, (Graphics)extra);
          return;
        }
        case 52: {
          drawPanel(unit, handle, (Graphics)extra);
          return;
        }
      }
      return;
    }
    if(category == 1) {
      int length = getWeight2(entityIndex);
      int[] statusOffset = Unit.getStatus();
      for(int i = 1; i < length; i++) {
        short param;
        // -32767 in the parameter data means "keep the slot's current value". A slot still holding
        // -32767 from a teardown is turned into 0 instead, so a reused slot never keeps the
        // marker. Parameters fill slots handle+1 to handle+length-1, so with length 3,
        // extra[effectIndex] lands at handle+1.
        if((param = ((short[])extra)[effectIndex + i - 1]) != -32767) {
          statusOffset[i + handle] = param;
        }
        else if(statusOffset[i + handle] == -32767) {
          statusOffset[i + handle] = 0;
        }
      }
      switch(entityIndex) {
        case 8: {
          applyStrikeLeft(unit, handle);
          break;
        }
        case 10: {
          resetTarget(handle);
          break;
        }
        case 14: {
          endIfIdle(unit);
          break;
        }
        case 15: {
          releaseHandle(unit, handle);
          break;
        }
        case 16: {
          clampCoordinates(handle);
          break;
        }
        case 17: {
          fireAtTarget(unit, handle);
          break;
        }
        case 20: {
          resetAnimation(handle);
          break;
        }
        case 22: {
          clearFlag(handle);
          break;
        }
        case 23: {
          resetItem(handle);
          break;
        }
        case 24: {
          lookupSubtype(unit, handle);
          break;
        }
        case 25: {
          markSlotTwo(handle);
          break;
        }
        case 27: {
          clearRetry(handle);
          break;
        }
        case 30: {
          applyDashStrike(unit, handle);
          break;
        }
        case 31: {
          checkEntityTimeout(unit);
          break;
        }
        case 32: {
          updateEntityTimer(unit, handle);
          break;
        }
        case 34: {
          resetTimer(handle);
          break;
        }
        case 37: {
          syncVolume(handle);
          break;
        }
        case 38: {
          refreshAim(handle);
          break;
        }
        case 39: {
          advanceCounter(unit, handle);
          break;
        }
        case 40: {
          resetStats(handle);
          break;
        }
        case 41: {
          chooseEntityTarget(unit, handle);
          break;
        }
        case 42: {
          resetActor(handle);
          break;
        }
        case 43: {
          tryFire(unit);
          break;
        }
        case 46: {
          renderSlot(handle);
          break;
        }
        case 47: {
          layoutPair(unit, handle);
          break;
        }
        case 48: {
          layoutLabel(unit, handle);
          break;
        }
        case 50: {
          layoutScroll(unit, handle);
          break;
        }
        case 52: {
          layoutButtons(unit, handle);
          break;
        }
      }
      // Slots past the parameter block that still carry the teardown marker are zeroed. This runs
      // after the per-type setup, so that setup still sees which slots were left unset.
      int end = getSlotDepth(entityIndex);
      for(int i = length; i < end; i++) {
        if(Unit.flags[i + handle] == -32767) {
          Unit.flags[i + handle] = 0;
        }
      }
      return;
    }
    if(category == 2) {
      switch(entityIndex) {
        case 37: {
          resumeMusic(handle);
          break;
        }
        case 46: {
          releaseSlot(handle);
          break;
        }
        case 47: {
          releasePair(handle);
          break;
        }
        case 48: {
          releaseLabel(handle);
          break;
        }
        case 50: {
          releaseScroll(handle);
          break;
        }
        case 52: {
          releaseButtons(handle);
          break;
        }
      }
      int end = getSlotDepth(entityIndex);
      // Starts at 1, so the flag at Unit.flags[handle] survives a teardown. Categories 0 and 3
      // test that flag before doing anything.
      for(int i = 1; i < end; i++) {
        Unit.flags[i + handle] = -32767;
      }
      return;
    }
    // One-shot commands read their arguments from the short[] in extra, starting at effectIndex.
    switch(entityIndex) {
      case 53: {
        applySimpleEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 54: {
        applyHoldEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 55: {
        applyRetryEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 56: {
        applyTileEffect(effectIndex, (short[])extra);
        return;
      }
      case 57: {
        toggleFacing(unit);
        return;
      }
      case 58: {
        applyRandomEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 59: {
        applyLengthEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 60: {
        applyTimedEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 61: {
        clearActor(unit);
        return;
      }
      case 62: {
        completeActor(unit);
        return;
      }
      case 63: {
        applyTintEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 64: {
        applyWaitEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 65: {
        applyLinkEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 66: {
        applyCountEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 67: {
        applyReleaseEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 68: {
        return;
      }
      case 69: {
        applyReadyEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 70: {
        return;
      }
      case 71: {
        applyAreaEffectShort(effectIndex, (short[])extra);
        return;
      }
      case 72: {
        applyFlagEffectShort(effectIndex, (short[])extra);
        return;
      }
      case 73: {
        applyLayoutCommand(unit, effectIndex, (short[])extra);
        return;
      }
      case 74: {
        applyDisplayCommand(unit, effectIndex, (short[])extra);
        return;
      }
      case 75: {
        releaseUnit(unit);
        return;
      }
      case 76: {
        resetSpawnCount();
        return;
      }
      case 77: {
        applyAreaEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 78: {
        applyTargetEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 79: {
        setActorFlags(effectIndex, (short[])extra);
        return;
      }
      case 80: {
        clearActorFlags(effectIndex, (short[])extra);
        return;
      }
      case 81: {
        applyFlagEffect(effectIndex, (short[])extra);
        return;
      }
      case 82: {
        applyPairEffect(unit, effectIndex, (short[])extra);
        return;
      }
      case 83: {
        applyCheckEffect(unit);
        return;
      }
      case 84: {
        applyMenuCommand(effectIndex, (short[])extra);
        return;
      }
    }
  }

  private static boolean changeState(int key) {
    switch(key) {
      case 1: {
        nextState = 44;
        setCurrentNode(2);
        break;
      }
      case 3: {
        nextState = 45;
        debugEnabled = true;
        // Sets burstCount one above maxHits.
        burstCount = maxHits + 1;
        bonusActive = true;
        setCurrentNode(2);
        break;
      }
      case 4: {
        nextState = 22;
        setCurrentNode(2);
        break;
      }
    }
    // Every path returns false, including unknown keys, which change nothing.
    return false;
  }

  private static boolean isDisabled() {
    return false;
  }

  private static boolean isEnabled() {
    return true;
  }

  private static int[] createBitmask(int size) {
    // Rounds up to whole 32-bit words. For example, 33 bits need 2 words.
    return new int[(size + 31) / 32];
  }

  private static void setBit(int[] masks, int index, boolean set) {
    int word = masks[index / 32];
    // Bit index / 32 picks the word, and index % 32 picks the bit within it.
    masks[index / 32] = set ? word | (1 << (index % 32)) : word & ~(1 << (index % 32));
  }

  private static boolean getBit(int[] masks, int index) {
    if((masks[index / 32] & ((1) << (index % 32))) != 0) {
      return true;
    }
    return false;
  }

  private static void reset() {
    paused2 = true;
    hasSelection = false;updateSoftKeyIndexes(2);refreshSoftKeys();
  }

  private static void resetScale() {
    for(int i = 0; i < 8; i++) {
      // 1024 stands for 1.0 in these 10-bit fixed-point scales, matching the >> 10 used in
      // hitTestScaled.
      slotValues[i] = 1024;
      pendingValues[i] = 1024;
    }
  }

  // Sizes the off-screen tile buffer to cover the screen plus a margin of whole tiles.
  private static void setSize(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    // Reserves at least one spare tile, and two when the size is not a multiple of boardSize. For
    // example, with boardSize 8, a width of 240 gives 248 and a width of 241 gives 256.
    areaWidth = width / boardSize * boardSize + boardSize;
    if(width % boardSize != 0) {
      areaWidth+= boardSize;
    }
    areaHeight = height / boardSize * boardSize + boardSize;
    if(height % boardSize != 0) {
      areaHeight+= boardSize;
    }
    // cellHeight and clipY2 hold the buffer size in tiles, across and down.
    cellHeight = (areaWidth) / boardSize;
    clipY2 = (areaHeight) / boardSize;
    backgroundImage = Image.createImage(areaWidth, areaHeight);
    activeGraphics = backgroundImage.getGraphics();
    resetScroll();
  }

  private static void resetScroll() {
    scrollX = 0;
    scrollY = 0;
    focusCol = 0;
    scrollPos = 0;
    paused2 = false;
    // A camera a full buffer width and height before the origin makes the next updateScroll take
    // the full-redraw path.
    camX = -cellHeight;
    camY = -clipY2;
  }

  private static void setTarget(int px, int py, int mode) {
    moveTarget(scaleToPixels(px), scaleToPixels(py), mode);
  }

  // Mode 1 moves the target relative to the current one, otherwise centres it on (x, y).
  private static void moveTarget(int x, int y, int mode) {
    int dx;
    int dy;
    if(mode == 1) {
      dx = focusCol + x;
      dy = scrollPos + y;
    } else {
      dx = x - (screenWidth >> 1);
      dy = y - (screenHeight >> 1);
    }
    // Clamps to [0, world size - screen size - 1]. The lower bound is checked last, so a world
    // smaller than the screen pins the view at 0.
    int maxx = worldWidth - screenWidth - 1;
    int maxy = worldHeight - screenHeight - 1;
    if(dx > maxx) {
      dx = maxx;
    }
    if(dx < 0) {
      dx = 0;
    }
    if(dy > maxy) {
      dy = maxy;
    }
    if(dy < 0) {
      dy = 0;
    }
    focusCol = dx;
    scrollPos = dy;
    // In mode 1 of cursorRow the view jumps straight to the target instead of easing toward it.
    if(cursorRow == 1) {
      scrollX = focusCol;
      scrollY = scrollPos;
      updateScroll(true);
    }
  }

  // Moves the view toward its target and redraws only the tile rows and columns that came into view.
  private static void updateScroll(boolean flag) {
    if(scrollX != focusCol) {
      scrollX = approach(scrollX, focusCol);
      flag = true;
    }
    if(scrollY != scrollPos) {
      scrollY = approach(scrollY, scrollPos);
      flag = true;
    }
    if(!flag) {
      return;
    } else {
      cursorX3 = scrollX % boardSize;
      cursorY2 = scrollY % boardSize;
      cursorX4 = scrollX / boardSize;
      cursorY3 = scrollY / boardSize;
      int changeInX = cursorX4 - camX;
      int changeInY = cursorY3 - camY;
      if(changeInX != 0 || changeInY != 0) {
        int qx = cursorX4 % cellHeight;
        int qy = cursorY3 % clipY2;
        int px = qx * boardSize;
        int py = qy * boardSize;
        // A jump of a whole buffer width or height or more leaves nothing reusable. The whole view
        // is redrawn in up to four pieces, split at the wrap column and row.
        if(changeInX >= cellHeight || changeInX <= -cellHeight || changeInY >= clipY2 || changeInY <= -clipY2) {
          drawMap(activeGraphics, px, py, cursorX4, cursorY3, cellHeight - qx, clipY2 - qy);
          if(qx != 0) {
            drawMap(activeGraphics, 0, py, cursorX4 + (cellHeight - qx), cursorY3, qx, clipY2 - qy);
          }
          if(qy != 0) {
            drawMap(activeGraphics, px, 0, cursorX4, cursorY3 + (clipY2 - qy), cellHeight - qx, qy);
          }
          if(qx != 0 && qy != 0) {
            drawMap(activeGraphics, 0, 0, cursorX4 + (cellHeight - qx), cursorY3 + (clipY2 - qy), qx, qy);
          }
        } else {
          // For a smaller move, only the newly exposed columns and rows are drawn. Moving right,
          // they start at the tile just past the old buffer end and overwrite the old leftmost
          // slot at anchorX3. Moving left, they start at the new first tile, at px.
          int x = anchorX3;
          int x2 = anchorX;
          int minX = camX + cellHeight;
          int changeX = changeInX;
          int y = anchorY2;
          int y2 = anchorY;
          int minY = camY + clipY2;
          int changeY = changeInY;
          if(changeInX < 0) {
            x = px;
            x2 = qx;
            minX = cursorX4;
            changeX = -changeInX;
          }
          if(changeInY < 0) {
            y = py;
            y2 = qy;
            minY = cursorY3;
            changeY = -changeInY;
          }
          if(changeInX != 0) {
            // A strip that runs past the right edge of the buffer is split in two, with the
            // remainder wrapping to column 0.
            if(x2 + changeX < cellHeight) {
              drawMap(activeGraphics, x, py, minX, cursorY3, changeX, clipY2 - qy);
              // py is nonzero exactly when qy is, meaning the column strip also crosses the wrap
              // row and needs a second vertical piece.
              if(py != 0) {
                drawMap(activeGraphics, x, 0, minX, cursorY3 + (clipY2 - qy), changeX, qy);
              }
            } else {
              drawMap(activeGraphics, x, py, minX, cursorY3, cellHeight - x2, clipY2 - qy);
              drawMap(activeGraphics, 0, py, minX, cursorY3, changeX - (cellHeight - x2), clipY2 - qy);
              if(py != 0) {
                drawMap(activeGraphics, x, 0, minX, cursorY3 + (clipY2 - qy), cellHeight - x2, qy);
                drawMap(activeGraphics, 0, 0, minX, cursorY3 + (clipY2 - qy), changeX - (cellHeight - x2), qy);
              }
            }
          }
          if(changeInY != 0) {
            if(y2 + changeY < clipY2) {
              drawMap(activeGraphics, px, y, cursorX4, minY, cellHeight - qx, changeY);
              if(px != 0) {
                drawMap(activeGraphics, 0, y, cursorX4 + (cellHeight - qx), minY, qx, changeY);
              }
            } else {
              drawMap(activeGraphics, px, y, cursorX4, minY, cellHeight - qx, clipY2 - y2);
              drawMap(activeGraphics, px, 0, cursorX4, minY, cellHeight - qx, changeY - (clipY2 - y2));
              if(px != 0) {
                drawMap(activeGraphics, 0, y, cursorX4 + (cellHeight - qx), minY, qx, clipY2 - y2);
                drawMap(activeGraphics, 0, 0, cursorX4 + (cellHeight - qx), minY, qx, changeY - (clipY2 - y2));
              }
            }
          }
        }
        // The anchors are saved only when the tile position changed. drawBuffer uses them to place
        // the wrap seam.
        anchorX3 = px;
        anchorY2 = py;
        anchorX = qx;
        anchorY = qy;
      }
      camX = cursorX4;
      camY = cursorY3;
      return;
    }
  }

  // Steps a quarter of the remaining distance, capped at maxScrollStep, and at least one pixel.
  private static int approach(int v1, int v2) {
    int change;
    if((change = (v2 - v1) >> 2) != 0) {
      if(change > maxScrollStep) {
        change = maxScrollStep;
      }
      else if(change < -maxScrollStep) {
        change = -maxScrollStep;
      }
      v1+= change;
    }
    else if(v2 > v1) {
      v1++;
    }
    else if(v2 < v1) {
      v1--;
    }
    return v1;
  }

  private static void setColor(int r, int g, int b) {
    clipWidth = (r << 16) + (g << 8) + b;
  }

  // Draws the wrapped tile buffer, split into up to four pieces.
  private static void drawBuffer(Graphics g) {
    // Nothing is drawn unless paused2 is set. reset() sets it, and resetScroll() clears it.
    if(!paused2) {
      return;
    }
    if(anchorX3 != 0 && anchorY2 != 0) {
      // Anchor 20 is Graphics.TOP | LEFT. The image is drawn again one buffer width and/or height
      // further on, so the part past the wrap seam fills the rest of the screen.
      g.drawImage(backgroundImage, -anchorX3-cursorX3, -anchorY2-cursorY2, 20);
      g.drawImage(backgroundImage, areaWidth-anchorX3-cursorX3, -anchorY2-cursorY2, 20);
      g.drawImage(backgroundImage, -anchorX3-cursorX3, areaHeight-anchorY2-cursorY2, 20);
      g.drawImage(backgroundImage, areaWidth-anchorX3-cursorX3, areaHeight-anchorY2-cursorY2, 20);
      return;
    }
    if(anchorX3 != 0) {
      g.drawImage(backgroundImage, -anchorX3-cursorX3, -cursorY2, 20);
      g.drawImage(backgroundImage, areaWidth-anchorX3-cursorX3, -cursorY2, 20);
      return;
    }
    if(anchorY2 != 0) {
      g.drawImage(backgroundImage, -cursorX3, -anchorY2-cursorY2, 20);
      g.drawImage(backgroundImage, -cursorX3, areaHeight-anchorY2-cursorY2, 20);
      return;
    }
    g.drawImage(backgroundImage, -cursorX3, -cursorY2, 20);
  }

  private static int getScrollX() {
    return scrollX;
  }

  private static int getScrollY() {
    return scrollY;
  }

  private static int getOriginX() {
    return 0;
  }

  private static int getScaleX() {
    return 1024;
  }

  private static int getScaleY() {
    return 1024;
  }

  private static boolean hitTest(int x1, int y1, int w1, int h1) {
    return hitTestScaled(x1, y1, w1, h1, hitIndex);
  }

  private static boolean hitTestScaled(int x, int y, int w, int h, int scale) {
    if(!paused2) {
      return false;
    }
    int sx = getScaleX();
    int sy = getScaleY();
    x = scaleToPixels(x) - scrollX;
    y = scaleToPixels(y) - scrollY;
    w = scaleToPixels(w);
    h = scaleToPixels(h);
    // Positions are converted to pixels, made relative to the scroll, then multiplied by the
    // 1024-based scale and shifted right by 10. rectsOverlap returning -1 counts as no overlap.
    if(rectsOverlap(0, 0, viewWidth, viewHeight, x * sx >> 10, y * sy >> 10, w * sx >> 10, h * sy >> 10) != -1) {
      return true;
    }
    return false;
  }

  private static int getFocus() {
    return hudGap;
  }

  private static void setFocus(int focus) {
    hudGap = focus;
  }

  private static void setCursor(int id) {
    cursor = id;
  }

  private static void setMode2(int mode) {
    cursorRow = mode;
  }

  private static int getViewWidth() {
    return viewWidth;
  }

  private static int getViewHeight() {
    return viewHeight;
  }

  private static int rgb(int r, int g, int b) {
    // Each channel is masked to 0..255 before packing, so (255, 128, 0) gives 0xFF8000.
    return ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
  }

  private static void fillRectColor(Graphics g, int x, int y, int w, int h, int rgb) {
    resetClip(g);
    g.setColor(rgb);
    g.fillRect(x, y, w, h);
  }

  private static void fillRectRgb(Graphics g, int x, int y, int w, int h, int r, int ga, int b) {
    resetClip(g);
    g.setColor(rgb(r, ga, b));
    g.fillRect(x, y, w, h);
  }

  private static boolean fitsText(int size, int str, int line, int w, int h) {
    if(lastCacheKey != str) {
      loadText(size, str, w, h, -1);
    }
    // Returns true once the lines from line onward fit in the visible line count, meaning the last
    // page is reached.
    if(lineCount2 + line >= textLines[1].length) {
      return true;
    }
    return false;
  }

  private static void loadFonts(boolean advanced) {
    if(!advanced) {
      // Without advanced fonts, all three slots share one Font2 instance.
      fonts[0] = new Font2();
      fonts[0].setFont(Font.getDefaultFont(), 0xFFFFFF, 0);
      for(int i = 1; i < 3; i++) {
        fonts[i] = fonts[0];
      }
      return;
    }
    // Only slots 1 and 2 are created here, so fonts[0] must already exist before the advanced path
    // runs.
    for(int i = 1; i < 3; i++) {
      fonts[i] = new Font2();
    }
    fonts[0].setColors(570622350, 587399549);
    fonts[1].setColors(570622354, 587399555);
    fonts[2].setColors(570622341, 587399559);
  }

  private static void drawText(Graphics g, int x, int y, int w, int h, int fontIndex, int stringId, int line, int align, int anchor, int number) {
    // Text with a number filled in is laid out again on every call, because it is never cached.
    if(lastCacheKey != stringId || number != -1) {
      loadText(fontIndex, stringId, w, h, number);
    }
    int cx = x;
    int alignment = align | anchor;
    int cy = y;
    int max = Math.min(line + lineCount2, textLines[1].length);
    for(int i = line; i < max; i++) {
      resetClip(g);
      char[] selector = textLines[0];
      char[] start = textLines[1];
      char[] end = textLines[2];
      if(align == 1) {
        cx+= w >> 1;
      }
      fonts[fontIndex].drawChar(g, selector, start[i], end[i], cx, cy, x, y, w, h, alignment);
      cy+= fonts[fontIndex].advance;
      y+= fonts[fontIndex].advance;
    }
    resetClip(g);
  }

  private static int getFontHeight(int index) {
    return fonts[index].advance;
  }

  // Lays out a text resource into lines; texts without a number filled in are cached by id.
  private static final void loadText(int size, int id, int w, int h, int str2) {
    lastCacheKey = id;
    Object o;
    if((o = cache.get(new Integer(id))) != null) {
      textLines = (char[][])o;
      // textLines[1] holds one start index per line, so its length is the line count. Visible
      // lines are limited by the box height, and at least one is always shown even if the box is
      // shorter than a line.
      lineCount2 = Math.min(textLines[1].length, h / getFontHeight(size));
      if(lineCount2 == 0) {
        lineCount2++;
      }
      return;
    }
    String text = getString(570360105 + id);
    // "%i" is replaced by the number before layout. Such texts are not cached, because the cache
    // is keyed by id alone.
    if(str2 != -1) {
      text = replaceAll(text, "%i", str2 + "");
    }
    textLines = fonts[size].layoutText(text, w);
    if(str2 == -1) {
      cache.put(new Integer(id), textLines);
    }
    lineCount2 = Math.min(textLines[1].length, h / getFontHeight(size));
    if(lineCount2 == 0) {
      lineCount2++;
    }
  }

  private static int absolute(int a) {
    return Math.abs(a);
  }

  private static int min(int a, int b) {
    return Math.min(a, b);
  }

  private static int max(int a, int b) {
    return Math.max(a, b);
  }

}
