import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static state for scripted battles. Each component handle is a base index into
 * Entity.data, with field k stored at handle + k. Entity positions are fixed-point and pass
 * through toPixels/toFixed at the screen boundary.
 */
public final class BattleEngine {
  public static boolean running;
  private int canvasWidth;
  private int canvasHeight;
  public static short[] scriptData;
  public static byte[] resourceData;
  public static short[] backLayer;
  public static short[] midLayer;
  public static short[] frontLayer;
  public static int scriptOffset;
  public static short[] collisionLayer;
  public static int mapColumns;
  public static int mapRows;
  public static int tileWidth;
  public static int viewWidth;
  public static int viewHeight;
  /**
   * Sized 8, the same as maxSlots starts at. The two are not linked, so changing one leaves the
   * other alone.
   */
  public static int[] slotValues = new int[8];
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static Image backgroundImage;
  public static int frameCounter;
  public static Layer[] layers = new Layer[3];
  private static int selectedIndex = -1;
  private static char[][] textLines;
  private static int textLineCount = 0;
  public static int gameState = 0;
  public static int nextGameState;
  public static boolean soundEnabled = true;
  public static int level;
  public static String message;
  public static boolean vibrationEnabled = true;
  private static int keyState;
  private static int keyPressed;
  private static int keyReleased;
  private static int keyRepeat;
  public static int score;
  private static int pointerX;
  private static int pointerY;
  private static int pointerStartX;
  private static int pointerStartY;
  public static int maxSlots = 8;
  /**
   * Computed once at class initialisation, so later changes to maxSlots do not update it.
   */
  public static int lastSlotIndex = maxSlots - 1;
  public static int menuIndex;
  public static int menuCount;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int pendingScript = -1;
  public static int pendingEvent = -1;
  public static int timer;
  public static int timerLimit;
  public static int activeDialog = -1;
  public static boolean dialogOpen;
  public static int dialogTimer;
  public static short[] eventTable;
  public static int shakeX;
  public static int shakeY;
  public static int speed = 1;
  private static int tickCount;
  public static int lives;
  public static int coins;
  public static boolean gameOver;
  public static int bossIndex = -1;
  public static int bossHealth = 0;
  private static int bossTimer;
  public static int bonusCount = 0;
  public static int comboCount = 0;
  private static int fadeLevel;
  private static int fadeTarget;
  private static int fadeStep;
  private static int flashTimer;
  private static int flashColor;
  private static int quakeTimer;
  private static int quakeStrength;
  private static int loadStep;
  private static int loadTotal;
  public static int checkpoint;
  public static boolean levelComplete = false;
  public static int stageIndex = 0;
  public static boolean cutscene = false;
  public static int maxLives = 6;
  public static int playerX;
  public static int playerY;
  public static int playerSpeedX;
  public static int playerSpeedY;
  public static int spawnX;
  public static int spawnY;
  public static int exitX;
  public static int exitY;
  public static int worldWidth;
  public static int worldHeight;
  public static int scrollMinX;
  public static int scrollMinY;
  public static int scrollMaxX;
  public static int scrollMaxY;
  public static final int POWER_ID = Entity.BASE_ID;
  public static final int MAX_POWER_ID = Entity.BASE_ID;
  public static final int ANIMATION_ID = Entity.BASE_ID;
  public static final int ANIMATION_LOOP_ID = Entity.EXTRA_ID;
  public static final int HEALTH_BAR_ID = Entity.BASE_ID;
  public static final int POWER_BAR_ID = Entity.BASE_ID;
  public static final int BAR_OFFSET_X_ID = Entity.BASE_ID;
  public static final int BAR_OFFSET_Y_ID = Entity.BASE_ID;
  public static final int BAR_WIDTH_ID = Entity.BASE_ID;

  // Finds the entity of the given type and moves the view onto it.
  private static void focusEntityOfType(int type, int instant, int select) {
    int slot;
    if((slot = findEntitySlot(type)) != -1) {
      int index = getEntityIndex(slot);
      if(select == 1) {
        markEntity(index);
      }
      setTrackedEntity(index);
      Entity entity;
      int x = (entity = Entity.get(index)).x;
      int y = entity.y;
      if(instant == 1) {
        setViewSnap(1);
      }
      moveViewTo(x, y, 0);
      if(instant == 1) {
        setViewSnap(0);
      }
    }
  }

  /**
   * Reads three consecutive shorts: type, instant, select.
   */
  private static void cmdFocusEntity(int pos, short[] script) {
    short type = script[pos];
    pos++;
    short instant = script[pos];
    pos++;
    focusEntityOfType(type, instant, script[pos]);
  }

  /**
   * Reads four shorts: type, x, y, facing. Only a facing of exactly -1 creates the entity flipped.
   */
  private static void cmdCreateEntity(int pos, short[] script) {
    short type = script[pos];
    pos++;
    short x = script[pos];
    pos++;
    short y = script[pos];
    pos++;
    short facing = script[pos];
    Entity entity;
    (entity = Entity.create(type, x, y)).flipped = facing == -1;
    addEntity(entity);
  }

  /**
   * Reads nine shorts in order: type, anchor, offsetX, offsetY, attach, mirror, copyFacing,
   * sendEvent, event. Anchor values outside 1-6 keep the parent's own position.
   */
  private static void cmdSpawnAttached(Entity parent, int pos, short[] script) {
    short type = script[pos];
    pos++;
    short anchor = script[pos];
    pos++;
    int offsetX = script[pos];
    pos++;
    int offsetY = script[pos];
    pos++;
    short attach = script[pos];
    pos++;
    short mirror = script[pos];
    pos++;
    short copyFacing = script[pos];
    pos++;
    short sendEvent = script[pos];
    pos++;
    short event = script[pos];
    short parentId = parent.id;
    int x = parent.x;
    int y = parent.y;
    switch(anchor) {
      case 1:
      case 2: {
        int body = parent.getComponent(16);
        // Falls back to 1024 when the parent has no component 16. Anchor 2 lifts by the full
        // height, anchor 1 by half, so 1024 gives -1024 or -512.
        int height = 1024;
        if(body != -1) {
          height = getBodyHeight(body);
        }
        if(anchor == 2) {
          offsetY -= height;
          break;
        }
        offsetY -= height >> 1;
        break;
      }
      case 3: {
        int graphic;
        if((graphic = parent.findComponent(48)) != -1) {
          int sprite = getEntitySprite(graphic);
          // Sprite coordinates are converted with toFixed so they add to offsets in entity units.
          offsetX += toFixed(getSpriteX(sprite));
          offsetY += toFixed(getSpriteY(sprite));
        }
        break;
      }
      case 4: {
        int target;
        if((target = parent.getComponent(18)) != -1) {
          // Makes the offset relative to the parent, so that x + offsetX lands on the target plus
          // the scripted offset.
          offsetX += getTargetX(target) - x;
          offsetY += getTargetY(target) - y;
        }
        break;
      }
      case 5: {
        int viewLeft = getCameraX();
        int viewTop = getCameraY();
        // Anchor 5 is the bottom centre of the view and anchor 6 its top-left. The negative parent
        // ids -2 and -3 are stored in place of a real entity id.
        x = toFixed(viewLeft + (getScreenWidth() >> 1));
        y = toFixed(viewTop + getScreenHeight());
        parentId = -2;
        break;
      }
      case 6:
        x = toFixed(getCameraX());
        y = toFixed(getCameraY());
        parentId = -3;
        break;
      default:
        break;
    }
    boolean flipped = parent.flipped;
    // Mirrors the spawn position to the parent's facing side.
    if(mirror == 1 && flipped) {
      offsetX = -offsetX;
    }
    Entity child = Entity.create(type, x + offsetX, y + offsetY);
    // Either flag copies the parent's facing. Otherwise the child keeps the facing Entity.create
    // gave it.
    if(mirror == 1) {
      child.flipped = flipped;
    }
    if(copyFacing == 1) {
      child.flipped = flipped;
    }
    addEntity(child);
    if(attach == 1) {
      // Negating a second time restores the scripted offset, so the stored attach offset is the
      // unmirrored one, with the mirror flag kept beside it.
      if(mirror == 1 && flipped) {
        offsetX = -offsetX;
      }
      int link;
      if((link = child.addComponent(1)) != -1) {
        setAttachOffsetX(link, offsetX);
        setAttachOffsetY(link, offsetY);
        setAttachMirror(link, mirror);
        setAttachParent(link, parentId);
        setAttachState(link, 0);
      }
    }
    if(sendEvent == 1) {
      // Script events are stored 85 below the value sent, so event 3 sends 88.
      triggerEntityEvent(child.id, event + 85);
    }
  }

  /**
   * Reads ten shorts in order: textId, portraitAnim, side, style, duration, counterType,
   * showEmpty, nextScript, nextType, sound.
   */
  private static void cmdOpenDialog(int pos, short[] script) {
    short textId = script[pos];
    pos++;
    short portraitAnim = script[pos];
    pos++;
    short side = script[pos];
    pos++;
    short style = script[pos];
    pos++;
    short duration = script[pos];
    pos++;
    short counterType = script[pos];
    pos++;
    short showEmpty = script[pos];
    pos++;
    short nextScript = script[pos];
    pos++;
    short nextType = script[pos];
    pos++;
    short sound = script[pos];
    // Stays -1 when counterType is -1 or no counter is found. Only a count of exactly 0 with
    // showEmpty 0 cancels, and it does so before any existing dialog is removed.
    int remaining = -1;
    if(counterType != -1) {
      int counterSlot = findEntitySlot(counterType);
      int counter = -1;
      if(counterSlot != -1) {
        counter = Entity.get(getEntityIndex(counterSlot)).getComponent(39);
      }
      if(counter != -1) {
        remaining = getTotalCount(counter) - getUsedCount(counter);
      }
      if(showEmpty == 0 && remaining == 0) {
        return;
      }
    }
    int dialogSlot;
    // Keeps a single dialog entity: any existing one is removed before the new one is added.
    if((dialogSlot = findEntitySlot(81)) != -1) {
      removeEntityAt(dialogSlot);
    }
    Entity dialog;
    addEntity(dialog = Entity.create(81, 0, 0));
    int box = dialog.getComponent(42);
    // With no positive duration, the dialog gets no timer. Instead every entity of kind 61 is
    // hidden and the view focuses and marks the dialog. A positive duration arms a component 9
    // timer instead.
    if(duration <= 0) {
      int count = Entity.count();
      for(int i = 0; i < count; i++) {
        Entity other;
        short kind;
        if((kind = (other = Entity.get(i)).kind) != -1 && isKindOf(kind, 61)) {
          other.visible = false;
        }
      }
      focusEntityOfType(81, 0, 1);
    } else {
      dialog.addComponent(9);
      setTimer(dialog.getComponent(9), duration);
    }
    setDialogDuration(box, duration);
    setDialogTextId(box, textId);
    setDialogSide(box, side);
    setDialogStyle(box, style);
    setDialogSound(box, sound);
    setDialogCount(box, remaining);
    int portrait;
    playAnimation(portrait = getPortraitSprite(dialog.findComponent(52)), portraitAnim, 0, false);
    int width = getSpriteWidth(portrait);
    // the portrait starts outside the screen on its side
    if(side == 1) {
      setPortraitX(box, 0 - width);
    } else {
      setPortraitX(box, getScreenWidth() + width);
    }
    setDialogNextScript(box, nextScript);
    // If either value is -1, the next type becomes 81, while nextScript is still stored as given.
    if(nextScript == -1 || nextType == -1) {
      nextType = 81;
    }
    setDialogNextType(box, nextType);
  }

  private static void cmdSetEntityState(Entity entity, int pos, short[] script) {
    short state = script[pos];
    setEntityState(entity.id, state);
  }

  private static void releaseEntityHandle(Entity entity) {
    releaseHandle(getEntityHandle(entity.id));
  }

  /**
   * Draws the border at full size, then the background inset by the padding on each side. Width 40
   * with padX 2 gives an inner width of 36 starting at left + 2.
   */
  private static void drawProgressBar(Entity entity, int bar, Graphics g) {
    int screenX = toPixels(entity.x) - getCameraX();
    int screenY = toPixels(entity.y) - getCameraY();
    int left = screenX + getBarOffsetX(bar);
    int top = screenY + getBarOffsetY(bar);
    int width = getBarWidth(bar);
    int height = getBarHeight(bar);
    fillRect(g, left, top, width, height, getBarBorderColor(bar));
    int value = getBarValue(bar);
    int padX = getBarPaddingX(bar);
    int innerWidth = width - (padX << 1);
    int innerLeft = left + padX;
    int padY = getBarPaddingY(bar);
    int innerHeight = height - (padY << 1);
    int innerTop = top + padY;
    fillRect(g, innerLeft, innerTop, innerWidth, innerHeight, getBarBackColor(bar));
    int fillWidth = innerWidth * value >> 10;
    fillRect(g, innerLeft + padX, innerTop + padX, fillWidth / 100 - (padX << 1), innerHeight - (padX << 1), getBarFillColor(bar));
  }

  /**
   * Bar fields from bar+1 to bar+11: offsetX, offsetY, width, height, padX, padY, value, back
   * colour, fill colour, border colour, flags.
   */
  private static int getBarOffsetX(int bar) {
    return Entity.data[bar + 1];
  }

  private static void setBarOffsetX(int bar, int value) {
    Entity.data[bar + 1] = value;
  }

  private static int getBarOffsetY(int bar) {
    return Entity.data[bar + 2];
  }

  private static void setBarOffsetY(int bar, int value) {
    Entity.data[bar + 2] = value;
  }

  private static int getBarWidth(int bar) {
    return Entity.data[bar + 3];
  }

  private static void setBarWidth(int bar, int value) {
    Entity.data[bar + 3] = value;
  }

  private static int getBarHeight(int bar) {
    return Entity.data[bar + 4];
  }

  private static void setBarHeight(int bar, int value) {
    Entity.data[bar + 4] = value;
  }

  private static int getBarPaddingX(int bar) {
    return Entity.data[bar + 5];
  }

  private static void setBarPaddingX(int bar, int value) {
    Entity.data[bar + 5] = value;
  }

  private static int getBarPaddingY(int bar) {
    return Entity.data[bar + 6];
  }

  private static void setBarPaddingY(int bar, int value) {
    Entity.data[bar + 6] = value;
  }

  private static int getBarValue(int bar) {
    return Entity.data[bar + 7];
  }

  private static void setBarValue(int bar, int value) {
    Entity.data[bar + 7] = value;
  }

  private static int getBarBackColor(int bar) {
    return Entity.data[bar + 8];
  }

  private static void setBarBackColor(int bar, int value) {
    Entity.data[bar + 8] = value;
  }

  private static int getBarFillColor(int bar) {
    return Entity.data[bar + 9];
  }

  private static void setBarFillColor(int bar, int value) {
    Entity.data[bar + 9] = value;
  }

  private static int getBarBorderColor(int bar) {
    return Entity.data[bar + 10];
  }

  private static void setBarBorderColor(int bar, int value) {
    Entity.data[bar + 10] = value;
  }

  private static int getBarFlags(int bar) {
    return Entity.data[bar + 11];
  }

  private static void setBarFlags(int bar, int value) {
    Entity.data[bar + 11] = value;
  }

  private static int getOverlayColor(int overlay) {
    return Entity.data[overlay + 1];
  }

  private static int getOverlayShade(int overlay) {
    return Entity.data[overlay + 3];
  }

  private static int getOverlayAlpha(int overlay) {
    return Entity.data[overlay + 4];
  }

  private static int getOverlayDepth(int overlay) {
    return Entity.data[overlay + 3];
  }

  // 0 and -32767 both mean that no sprite is allocated yet
  private static void initIcon(int icon) {
    int sprite;
    if((sprite = getIconSprite(icon)) == 0 || sprite == -32767) {
      sprite = createSprite();
      setIconSprite(icon, sprite);
    }
    setSpriteSource(sprite, getIconAnimation(icon), 0);
    playAnimation(sprite, 0, 0, false);
  }

  private static void drawIcon(int icon, Graphics g) {
    // Centred on the screen.
    drawSprite(getIconSprite(icon), getScreenWidth() >> 1, getScreenHeight() >> 1, g);
  }

  /**
   * Storing -32767 after freeing makes the next init allocate a new sprite instead of reusing the
   * freed one.
   */
  private static void releaseIcon(int icon) {
    freeSprite(getIconSprite(icon));
    setIconSprite(icon, -32767);
  }

  private static int getIconAnimation(int icon) {
    return Entity.data[icon + 1];
  }

  private static int getIconSprite(int icon) {
    return Entity.data[icon + 2];
  }

  private static void setIconSprite(int icon, int sprite) {
    Entity.data[icon + 2] = sprite;
  }

  /**
   * Both bar sprites use the sprite set and image of the entity's component 48, with animations
   * taken from component 30.
   */
  private static void initStatusBars(Entity entity, int bars) {
    int barInfo;
    int healthAnim = getHealthBarAnimation(barInfo = entity.getComponent(30));
    int powerAnim = getPowerBarAnimation(barInfo);
    int graphic;
    int spriteSet = getSpriteSetId(graphic = entity.findComponent(48));
    int spriteImage = getSpriteImageId(graphic);
    int healthSprite;
    if((healthSprite = getHealthBarSprite(bars)) == 0 || healthSprite == -32767) {
      healthSprite = createSprite();
      setHealthBarSprite(bars, healthSprite);
    }
    setSpriteSource(healthSprite, spriteSet, spriteImage);
    playAnimation(healthSprite, healthAnim, 0, false);
    int powerSprite;
    if((powerSprite = getPowerBarSprite(bars)) == 0 || powerSprite == -32767) {
      powerSprite = createSprite();
      setPowerBarSprite(bars, powerSprite);
    }
    setSpriteSource(powerSprite, spriteSet, spriteImage);
    playAnimation(powerSprite, powerAnim, 0, false);
  }

  /**
   * Uses an entity of type 2, else type 3, and draws nothing when neither exists or the entity has
   * no component 12.
   */
  private static void drawStatusBars(int bars, Graphics g) {
    int slot;
    if((slot = findEntitySlot(2)) == -1) {
      slot = findEntitySlot(3);
    }
    if(slot == -1) {
      return;
    }
    Entity player;
    int stats;
    if((stats = (player = Entity.get(getEntityIndex(slot))).getComponent(12)) == -1) {
      return;
    }
    int health = getHealth(stats);
    int maxHealth = getMaxHealth(stats);
    int power;
    int powerValue = getPower(power = player.getComponent(29));
    int maxPower = getMaxPower(power);
    int healthSprite;
    int healthWidth = getSpriteWidth(healthSprite = getHealthBarSprite(bars));
    int healthHeight = getSpriteHeight(healthSprite);
    int healthX = getSpriteX(healthSprite);
    int healthY = getSpriteY(healthSprite);
    // Only the missing share is drawn, at the right end of the bar. With width 40, maxHealth 100
    // and health 75, 10 pixels are drawn from x + 30. A maximum of 0 throws ArithmeticException.
    int healthEmpty = (maxHealth - health) * healthWidth / maxHealth;
    drawSpriteRegion(healthSprite, 0, 0, healthX + healthWidth - healthEmpty, healthY, healthEmpty, healthHeight, g);
    int powerSprite;
    int powerWidth = getSpriteWidth(powerSprite = getPowerBarSprite(bars));
    int powerHeight = getSpriteHeight(powerSprite);
    int powerX = getSpriteX(powerSprite);
    int powerY = getSpriteY(powerSprite);
    int powerEmpty = (maxPower - powerValue) * powerWidth / maxPower;
    drawSpriteRegion(powerSprite, 0, 0, powerX + powerWidth - powerEmpty, powerY, powerEmpty, powerHeight, g);
  }

  private static void releaseStatusBars(int bars) {
    freeSprite(getHealthBarSprite(bars));
    setHealthBarSprite(bars, -32767);
    freeSprite(getPowerBarSprite(bars));
    setPowerBarSprite(bars, -32767);
  }

  private static int getHealthBarSprite(int bars) {
    return Entity.data[bars + 1];
  }

  private static void setHealthBarSprite(int bars, int sprite) {
    Entity.data[bars + 1] = sprite;
  }

  private static int getPowerBarSprite(int bars) {
    return Entity.data[bars + 2];
  }

  private static void setPowerBarSprite(int bars, int sprite) {
    Entity.data[bars + 2] = sprite;
  }

  /**
   * The arrow animation loops. The portrait gets only its source here; its animation is set
   * elsewhere.
   */
  private static void initDialogSprites(Entity entity, int dialog) {
    int arrow;
    if((arrow = getArrowSprite(dialog)) == 0 || arrow == -32767) {
      arrow = createSprite();
      setArrowSprite(dialog, arrow);
    }
    setSpriteSource(arrow, getDialogSpriteSet(dialog), getDialogSpriteImage(dialog));
    playAnimation(arrow, getArrowAnimation(entity.getComponent(42)), 0, true);
    int portrait;
    if((portrait = getPortraitSprite(dialog)) == 0 || portrait == -32767) {
      portrait = createSprite();
      setPortraitSprite(dialog, portrait);
    }
    setSpriteSource(portrait, getDialogSpriteSet(dialog), getDialogSpriteImage(dialog));
  }

  /**
   * While the box opens, it stays vertically centred in its full height: fullHeight 60, height 20
   * and margin 4 give top 24.
   */
  private static void drawDialog(Entity entity, int dialog, Graphics g) {
    int box;
    int height = getDialogHeight(box = entity.getComponent(42));
    int margin = getDialogMargin(box);
    int lineHeight = getFontHeight(1);
    int fullHeight = getDialogFullHeight(box);
    int width = getScreenWidth() - (margin << 1);
    int left = margin;
    int top = margin + (fullHeight - height >> 1);
    if(getClearScreen(box) == 1) {
      // A screen clear takes precedence over scanlines, which fill every second row.
      fillRect(g, 0, 0, getScreenWidth(), getScreenHeight(), 0);
    } else if(getScanlines(box) == 1) {
      for(int y = 0; y < getScreenHeight(); y += 2) {
        fillRect(g, 0, y, getScreenWidth(), 1, 857890);
      }
    }
    if(getSpriteAnimation(getPortraitSprite(dialog)) != -1) {
      // The portrait is drawn even when the box is hidden.
      drawSprite(getPortraitSprite(dialog), getPortraitX(box), getScreenHeight(), g);
    }
    if(getHideBox(box) == 1) {
      return;
    }
    // Later fills paint over earlier ones. The first rectangle is offset by margin, so only its
    // right and bottom strips remain visible around the box.
    fillRectRgb(g, left + margin, top + margin, width, height, 0, 0, 0);
    fillRect(g, left, top, width, height, 4873835);
    fillRectRgb(g, left + margin, top + margin, width - (margin << 1), height - (margin << 1), 255, 255, 255);
    int textHeight = fullHeight - margin * 4;
    // Room for the arrow is reserved only once typing has finished.
    if(getTypingRemaining(box) <= 0) {
      textHeight -= getSpriteHeight(getArrowSprite(dialog));
    }
    int textWidth = width - margin * 4;
    setTextHeight(box, textHeight);
    setTextWidth(box, textWidth);
    int firstLine = getScrollLine(dialog) * (textHeight / lineHeight);
    int leftover = textHeight % lineHeight;
    // text is drawn only once the box has fully opened
    if(height >= fullHeight) {
      int lineMode = getTypingRemaining(box) <= 0 ? 4 : 1;
      drawTextBlock(g, left + (margin << 1), top + (margin << 1), textWidth, textHeight - leftover, 1, getTextId(box), firstLine, lineMode, 16, getTextColor(box));
      if(getTypingRemaining(box) <= 0) {
        drawSprite(getArrowSprite(dialog), left + (margin << 1) + textWidth, top + (margin << 2) + textHeight, g);
      }
    }
  }

  private static void releaseDialogSprites(int dialog) {
    freeSprite(getArrowSprite(dialog));
    setArrowSprite(dialog, -32767);
    freeSprite(getPortraitSprite(dialog));
    setPortraitSprite(dialog, -32767);
  }

  /**
   * Dialog fields: +1 scroll line, +2 sprite set, +3 image, +4 arrow sprite, +5 portrait sprite.
   */
  private static int getScrollLine(int dialog) {
    return Entity.data[dialog + 1];
  }

  private static void setScrollLine(int dialog, int line) {
    Entity.data[dialog + 1] = line;
  }

  private static int getDialogSpriteSet(int dialog) {
    return Entity.data[dialog + 2];
  }

  private static int getDialogSpriteImage(int dialog) {
    return Entity.data[dialog + 3];
  }

  private static int getArrowSprite(int dialog) {
    return Entity.data[dialog + 4];
  }

  private static void setArrowSprite(int dialog, int sprite) {
    Entity.data[dialog + 4] = sprite;
  }

  private static int getPortraitSprite(int dialog) {
    return Entity.data[dialog + 5];
  }

  private static void setPortraitSprite(int dialog, int sprite) {
    Entity.data[dialog + 5] = sprite;
  }

  private static void drawOverlay(Entity entity, int overlay, Graphics g) {
    int graphic;
    if((graphic = entity.findComponent(49)) != -1) {
      int color = getOverlayColor(graphic);
      int shade = getOverlayShade(graphic);
      int shade2 = getOverlayShade(graphic);
      if(getOverlayAlpha(graphic) > 0) {
        fillRect(g, getOverlayX(overlay), getOverlayY(overlay), getOverlayWidth(overlay), getOverlayHeight(overlay), blendColor(color, shade, shade2));
      }
    }
  }

  private static int getOverlayX(int overlay) {
    return Entity.data[overlay + 1];
  }

  private static int getOverlayY(int overlay) {
    return Entity.data[overlay + 2];
  }

  private static int getOverlayWidth(int overlay) {
    return Entity.data[overlay + 3];
  }

  private static void setOverlayWidth(int overlay, int value) {
    Entity.data[overlay + 3] = value;
  }

  private static int getOverlayHeight(int overlay) {
    return Entity.data[overlay + 4];
  }

  private static void setOverlayHeight(int overlay, int value) {
    Entity.data[overlay + 4] = value;
  }

  /**
   * Direction 2 when flipped, else 0. Without component 8, the source is set but no animation
   * starts.
   */
  private static void initEntitySprite(Entity entity, int graphic) {
    int sprite;
    if((sprite = getEntitySprite(graphic)) == 0 || sprite == -32767) {
      sprite = createSprite();
      setEntitySprite(graphic, sprite);
    }
    setSpriteSource(sprite, getSpriteSetId(graphic), getSpriteImageId(graphic));
    int anim;
    if((anim = entity.getComponent(8)) != -1) {
      boolean flipped = entity.flipped;
      playAnimation(sprite, getAnimationId(anim), !flipped ? 0 : 2, getAnimationLoop(anim) == 1);
    }
  }

  /**
   * Draws nothing when the entity has neither component 8 nor 53. Without component 47, the world
   * position is made screen-relative; with it, drawing starts at 0,0.
   */
  private static void drawEntitySprite(Entity entity, int graphic, Graphics g) {
    int anim = entity.getComponent(8);
    int screenPos = entity.getComponent(53);
    if(anim == -1 && screenPos == -1) {
      return;
    }
    int x = 0;
    int y = 0;
    if(entity.findComponent(47) == -1) {
      x = toPixels(entity.x) - getCameraX();
      y = toPixels(entity.y) - getCameraY();
    }
    int fixedPos;
    int control;
    // The fixed screen position overrides the others only when component 22 is in control mode 3.
    if((fixedPos = entity.getComponent(53)) != -1 && (control = entity.getComponent(22)) != -1 && getControlMode(control) == 3) {
      x = getScreenX(fixedPos);
      y = getScreenY(fixedPos);
    }
    drawSprite(getEntitySprite(graphic), x, y, g);
  }

  private static void releaseEntitySprite(int graphic) {
    freeSprite(getEntitySprite(graphic));
    setEntitySprite(graphic, -32767);
  }

  /**
   * Graphic fields: +1 sprite set, +2 image, +3 sprite, +7 depth.
   */
  private static int getSpriteSetId(int graphic) {
    return Entity.data[graphic + 1];
  }

  private static int getSpriteImageId(int graphic) {
    return Entity.data[graphic + 2];
  }

  private static int getEntitySprite(int graphic) {
    return Entity.data[graphic + 3];
  }

  private static void setEntitySprite(int graphic, int sprite) {
    Entity.data[graphic + 3] = sprite;
  }

  private static int getSpriteDepth(int graphic) {
    return Entity.data[graphic + 7];
  }

  private static void initChainSprite(Entity entity, int chain) {
    int sprite;
    if((sprite = getChainSprite(chain)) == 0 || sprite == -32767) {
      sprite = createSprite();
      setChainSprite(chain, sprite);
    }
    setSpriteSource(sprite, getChainSpriteSet(chain), getChainSpriteImage(chain));
    boolean flipped = entity.flipped;
    playAnimation(sprite, getChainAnimation(chain), !flipped ? 0 : 2, true);
  }

  // Draws the chain sprite repeatedly from the entity up to the top of the anchor entity.
  private static void drawChain(Entity entity, int chain, Graphics g) {
    int link;
    if((link = entity.getComponent(1)) == -1) {
      return;
    }
    // Runs on every draw. It also moves the entity onto the anchor's x, so drawing changes its
    // position.
    setAttachState(link, 1);
    int index;
    if((index = getEntityIndex(findEntitySlot(3))) == -1) {
      return;
    }
    Entity anchor;
    int halfHeight = getBodyHeight((anchor = Entity.get(index)).getComponent(16)) >> 1;
    int top = anchor.y - halfHeight;
    int startY = entity.y;
    int spacing = getChainSpacing(chain);
    int anchorX = anchor.x;
    entity.x = anchorX;
    int screenX = toPixels(anchorX) - getCameraX();
    // The first link sits one spacing below the start, and nothing is drawn when that is already
    // at or past the top. Spacing must be positive, or the loop never ends while the start lies
    // above the top.
    for(int y = startY + spacing; y < top; y += spacing) {
      int screenY = toPixels(y) - getCameraY();
      drawSprite(getChainSprite(chain), screenX, screenY, g);
    }
  }

  private static void releaseChainSprite(int chain) {
    freeSprite(getChainSprite(chain));
    setChainSprite(chain, -32767);
  }

  /**
   * Chain fields: +1 sprite set, +2 image, +3 animation, +4 spacing, +5 sprite.
   */
  private static int getChainSpriteSet(int chain) {
    return Entity.data[chain + 1];
  }

  private static int getChainSpriteImage(int chain) {
    return Entity.data[chain + 2];
  }

  private static int getChainAnimation(int chain) {
    return Entity.data[chain + 3];
  }

  private static int getChainSpacing(int chain) {
    return Entity.data[chain + 4];
  }

  private static int getChainSprite(int chain) {
    return Entity.data[chain + 5];
  }

  private static void setChainSprite(int chain, int sprite) {
    Entity.data[chain + 5] = sprite;
  }
}
