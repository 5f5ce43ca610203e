/*
 * Renders the map screen on each paint call: it refreshes the screen center, moves the camera
 * toward gameState's tileX/tileY, and draws the background, links and cells shifted by the camera.
 * It then draws the car or ghost, the marker overlay, a layer picked by StageScreen.mode() and the
 * footer icons. The drawing methods use the sprite fields that loadAssets fills without null
 * checks, so loadAssets has to run before paint. initSequence writes routeSlots for drawLinks, and
 * isVisible stores the last visible type-16 cell in touchX/touchY for drawOffscreenArrows.
 * computeBounds sets the static bounds that updateCamera compares against in mode 10, and the
 * public marker methods add or move entries in the inherited markers overlay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen. Draws the scrolling world with its cells and links, the car,
 * the HUD, the result screens and the option menus.
 */
public final class WorldMap extends Hud {

    /**
     * Text ids drawn as left-aligned labels in the default branch of drawMenuRows; the six entries
     * pair up with the six right-aligned values drawn from the same start row (vsBest, vsTarget,
     * distance, distance per time, star count, fruit).
     */
    public static final int[] RESULT_LABELS = {68, 69, 70, 71, 72, 73};
    /**
     * End-menu option text ids, indexed by gameState.stageKind, so kinds 0 to 4 are valid; the
     * length of the chosen row also sets the length of gameState.menuIds in drawMenuRows before
     * later branches may replace it.
     */
    public static final int[][] END_MENU_ITEMS = {{165, 5}, {165, 5}, {4}, {4}, {4}};
    /**
     * Sprite-based text renderer used for the HUD digits through drawScore and for the single
     * label line in drawTopStatus.
     */
    private Sprite textRenderer;
    /**
     * Ball sprite of the current player, taken from spriteCache in loadAssets; drawCharacter draws
     * it over the car, or takes two regions of its image when crashed.
     */
    public Sprite currentSprite;

    public Sprite carSprite;
    private Sprite pickupSprite;
    private Sprite flagSprite;
    private Sprite trailSprite;
    private Sprite stackSprite;
    private Sprite helpIcon;
    private Sprite labelSprite;
    private Sprite tileSprite;
    private Sprite badgeSprite;
    private Sprite nodeSprite;
    private Sprite spinnerSprite;
    private Sprite altNodeSprite;
    /**
     * Ball sprites indexed by player id, shared by the player (loadAssets) and the ghost
     * (drawGhost), so each id is loaded at most once.
     */
    private Sprite[] spriteCache;

    private Sprite coinSprite;
    private Image badgeImage;
    private Image topBarImage;
    private Image hintImage;
    private Image panelImage;

    // Camera follow: center on the car
    private int cameraX, cameraY;
    /**
     * Camera of the previous frame, averaged with the new target in updateCamera to smooth
     * movement.
     */
    private int prevCameraX, prevCameraY;
    /**
     * Half the screen size, recomputed at the start of every paint before updateCamera reads
     * centerX.
     */
    private int centerX, centerY;
    /**
     * World position of the last type-16 cell that isVisible checked; drawOffscreenArrows points
     * its edge arrow at it.
     */
    private int touchX, touchY;

    // Cell indices along the route from the start cell
    private int[] routeSlots = new int[16];

    /**
     * Graphics of the paint call in progress; every private draw method uses it, so they are only
     * valid while paint runs.
     */
    private Graphics canvasGraphics;
    /**
     * Marker ids returned by markers.add for the target and the cursor; -1 until the first one is
     * added, after which they are reused while the marker stays active.
     */
    private int selectedUnit = -1, markerId = -1;
    /**
     * Value stored by setTurn outside mode 9; it feeds Hud.camera.setScroll and advances the car
     * animation accumulator in drawCharacter.
     */
    private int pendingTurn;
    /**
     * gameState.elapsedTicks captured in setTurn; the frame cycling of pickups, spinners, meters
     * and car rows divides it by 100 or 200.
     */
    private int frameTick;
    /**
     * Passed to Hud.layoutView together with the screen size each time loadAssets runs.
     */
    public int viewWidth;

    public int animFrame;      // car animation frame
    public int animAccum;      // accumulator for animation steps
    public int animState;      // car animation row
    public boolean phaseDone;        // true once the phase title has timed out
    public int phaseStart;           // animTick when the phase last changed
    public int phase;                // current phase, also the title text id
    /**
     * Scroll arrow flags shared statically; only updateCamera in mode 10 changes them, and
     * drawOffscreenArrows reads them only in mode 10.
     */
    public static boolean showUpArrow = true, showDownArrow = true, showLeftArrow = true, showRightArrow = true;
    /**
     * Pixel bounds of the type-7 cells, written by computeBounds and compared against the camera
     * pivot in mode 10.
     */
    public static int minX, maxX, maxY;

    /** Records the frame time and, outside mode 9, stores the turn value. */
    public final void setTurn(int turn) {
        // Cleared first so that in mode 9 pendingTurn stays 0, which stops the camera scroll and
        // the animation accumulator from advancing while the markers are not selected.
        pendingTurn = 0;
        frameTick = gameState.elapsedTicks;
        if (StageScreen.mode() != 9) {
            pendingTurn = turn;
            super.markers.select(pendingTurn);
        }
    }

    /** Loads map sprites and scene layout. */
    public final void loadAssets() {
        // Reassigned on every call, unlike the sprites below which are built only once.
        super.markers.sprite = BaseCanvas.loader.getSprite(DataTables.stageResources[8]);
        Hud.layoutView(super.width, super.height, viewWidth, false);
        // A single null check guards the whole block, since all these fields are created together;
        // later calls reuse them.
        if (textRenderer == null) {
            textRenderer = new Sprite();
            textRenderer.init(BaseCanvas.loader.getSprite(DataTables.stageResources[4]), 1, 0);
            labelSprite = new Sprite();
            // The extra integers are passed straight to Sprite.init, different per sprite.
            labelSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[9]), 46, 13, 22, 9);
            stackSprite = new Sprite();
            stackSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[3]), 16, 18, 8, 6);
            badgeSprite = new Sprite();
            badgeSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[11]), 52, 12, 26, 6);
            badgeImage = BaseCanvas.loader.getImage(DataTables.stageResources[7]);
            nodeSprite = new Sprite();
            nodeSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[12]), 2);
            altNodeSprite = new Sprite();
            altNodeSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[15]), 2);
            coinSprite = new Sprite();
            coinSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[5]), 4);
            spinnerSprite = new Sprite();
            spinnerSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[14]), 4);
            helpIcon = new Sprite();
            helpIcon.init(BaseCanvas.loader.getImage(DataTables.stageResources[17]), 2);
            trailSprite = new Sprite();
            trailSprite.init(BaseCanvas.loader.getImage(DataTables.stageResources[0]), 10, 16, 5, 4);
            pickupSprite = BaseCanvas.loader.getSprite(DataTables.stageResources[1]);
            flagSprite = BaseCanvas.loader.getSprite(DataTables.stageResources[2]);
            tileSprite = BaseCanvas.loader.getSprite(DataTables.stageResources[10]);
            topBarImage = BaseCanvas.loader.getImage(DataTables.stageResources[6]);
            hintImage = BaseCanvas.loader.getImage(DataTables.stageResources[13]);
            panelImage = BaseCanvas.loader.getImage(DataTables.stageResources[16]);
        }
        // Per-player cache: a ball sprite is built the first time a player id is seen, then
        // currentSprite is pointed at the cached entry for the current player.
        if (spriteCache == null) {
            spriteCache = new Sprite[4];
        }
        if (spriteCache[gameState.player] == null) {
            currentSprite = new Sprite();
            currentSprite.init(BaseCanvas.loader.getImage(DataTables.ballSprites[gameState.player]), 16);
            spriteCache[gameState.player] = currentSprite;
        }
        currentSprite = spriteCache[gameState.player];
        // Looked up again on every call, so a change of gameState.playerType takes effect on the
        // next loadAssets.
        carSprite = BaseCanvas.loader.getSprite(DataTables.characterSprites[gameState.playerType]);
    }

    /**
     * Renders the map scene. Includes camera scroll, HUD, and overlay cursor.
     */
    public final void paint(Graphics g) {
        // Nothing is drawn, and canvasGraphics is not updated, when there is no Graphics or game
        // state or the state is hidden.
        if (g == null || gameState == null || !gameState.visible) return;
        canvasGraphics = g;
        centerX = super.width / 2;
        centerY = super.height / 2;
        // Order matters: the camera must be settled before drawWorld translates by it, and the
        // mode layers are drawn after the world so they lie on top of it.
        updateCamera();
        drawWorld();
        switch (StageScreen.mode()) {
            case 0:
            case 5:
                // Modes 0 and 5 share the fade; the flag passed is true only for mode 0.
                Hud.drawFade(canvasGraphics, StageScreen.mode() == 0);
                break;
            case 1:
                drawSidePanel();
                drawTutorialHint();
                break;
            case 6:
                drawHeader();
                drawLevelStats();
                 break;
            case 8:
                Hud.drawFade(canvasGraphics, true);
                break;
            case 9:
                drawHud();
                drawConfirmMenu();
                // Resets Hud.fadeStep on every frame the pause menu is shown.
                Hud.fadeStep = 0;
                break;
            case 11:
            case 12:
            case 14:
            case 15:
                drawMenuRows();
                break;
            case 13:
                drawHeader();
                break;
            // Any mode not listed, such as 2, 4 or 10, draws the in-game HUD and the hint.
            default:
                drawHud();
                drawTutorialHint();
                break;
        }
        // Drawn last so the footer icons and text sit over every layer.
        drawFooterButtons();
    }

    /** Updates the camera position for the current world view. */
    private void updateCamera() {
        // In Levels.phase 9 the camera, and its previous position, are frozen.
        if (Levels.phase == 9) {
        	return;
        }
        // In mode 10 the previous position is not stored and the smoothing at the end is skipped,
        // so the camera jumps straight to the target.
        if (StageScreen.mode() != 10) {
            prevCameraX = cameraX;
            prevCameraY = cameraY;
        }
        int tileX = gameState.tileX;
        int tileY = gameState.tileY;
		// Clamped so the camera target never lies above row 0.
		if (tileY < 0) {
            tileY = 0;
        }
		// The tile is shifted into 12-bit fixed point before conversion; the target is centered
		// horizontally and placed one third of the screen height from the top.
		cameraX = Hud.fixedToPx(tileX << 12) - centerX;
        cameraY = Hud.fixedToPx(tileY << 12) - super.height / 3;
        if (StageScreen.mode() == 10) {
            // The pivot is a quarter screen left of the tile's pixel position; each arrow flag is
            // cleared when the pivot has passed the matching bound, e.g. pivotY of 0 or less hides
            // the up arrow and pivotX above maxX hides the right arrow.
            int pivotX = Hud.fixedToPx(tileX << 12) - (centerX >> 1);
            int pivotY;
            if ((pivotY = Hud.fixedToPx(tileY << 12)) <= 0) {
                showUpArrow = false;
            } else {
                showUpArrow = true;
            }
            if (pivotY > maxY) {
                showDownArrow = false;
            } else {
                showDownArrow = true;
            }
            if (pivotX > maxX) {
                showRightArrow= false;
            } else {
                showRightArrow= true;
            } 
            if (pivotX < minX) {
                showLeftArrow = false;
            } else {
                showLeftArrow = true;
            }
        }
        if (StageScreen.mode() != 10) {
            // Averaging closes half the gap each frame: previous 100 and target 200 give 150, then
            // 175, then 187, with integer division truncating.
            cameraX = (cameraX + prevCameraX) / 2;
            cameraY = (cameraY + prevCameraY) / 2;
        }
    }

    /** Draws the map and overlays in world coordinates. */
    private void drawWorld() {
        // The background is painted in screen space before the translation below.
        applyMapTransform();
		// From here until the matching translate at the end, coordinates are world pixels.
		canvasGraphics.translate(-cameraX, -cameraY);
        drawLinks();
        drawEntities();
        // In modes 0, 1 and 5 the hint image is drawn over the car's start cell in place of the
        // car.
        if (StageScreen.mode() == 5 || StageScreen.mode() == 0 || StageScreen.mode() == 1) {
        	int startX = Hud.tileToPx(gameState.carX);
        	int startY = Hud.tileToPx(gameState.carY);
        	// Anchor 3 combines HCENTER and VCENTER, so the image is centered on the point,
        	// shifted up 30 pixels plus the Hud.oscillate offset.
        	canvasGraphics.drawImage(hintImage, startX, startY - 30 + Hud.oscillate(0, 10, 15), 3);
        } else {
        	if (gameState.stageKind == 3) {
        		drawGhost();
        	}
        	// Any Throwable from drawCharacter is swallowed so the overlay is still drawn and the
        	// translation is still undone.
        	try {
        		if (Levels.phase != 12) {
        			drawCharacter();
        		}
        	} catch (Throwable t) {
            }
        }
		drawOverlay();
		// Restores the translation applied above; without it later screen-space layers would be
		// offset by the camera.
		canvasGraphics.translate(cameraX, cameraY);
    }

    /** Draws the best run's ball where it was at this time of the run. */
    private void drawGhost() {
        // Nothing is drawn without recorded ghost positions or a ghost player.
        if (gameState.ghostX == null || gameState.ghostPlayer == -1) {
            return;
        }
        int slot;
        // Samples are 250 ticks apart starting at 250; routeTime 1375 gives (1125)/250 = 4, capped
        // by ghostLast and by 399. Java division truncates toward zero, so routeTime 1 to 499
        // gives slot 0 and only 0 or less returns.
        if ((slot = Math.min(gameState.ghostLast, (gameState.routeTime - 250) / 250)) > 399) {
            slot = 399;
        } else if (slot < 0) {
            return;
        }
        // The ghost may belong to a different player, so its sprite is built into the shared cache
        // on demand.
        if (gameState.ghostPlayer != -1) {
            if (spriteCache == null) {
                spriteCache = new Sprite[4];
            }
            if(spriteCache[gameState.ghostPlayer] == null) {
                spriteCache[gameState.ghostPlayer] = new Sprite();
                spriteCache[gameState.ghostPlayer].init(BaseCanvas.loader.getImage(DataTables.ballSprites[gameState.ghostPlayer]), 16);
            }
        }
        int fx = gameState.ghostX[slot];
        int fy = gameState.ghostY[slot];
        // Between samples the position is interpolated linearly: from 100 toward 140 with sub 125
        // gives 40*125/250 = 20, so 120. At the last sample there is no next one and the sample is
        // used as is.
        if (slot != gameState.ghostLast) {
            short nextX = gameState.ghostX[slot + 1];
            short nextY = gameState.ghostY[slot + 1];
            int sub = (gameState.routeTime - 250) % 250;
            int dx = nextX - fx;
            int dy = nextY - fy;
            int stepX = dx * sub;
            int stepY = dy * sub;
            int offX = stepX / 250;
            int offY = stepY / 250;
            fx += offX;
            fy += offY;
        }
        int px = Hud.tileToPx(fx);
        int py = Hud.tileToPx(fy);
        // The ghost's frame advances once per 100 ticks of routeTime.
        spriteCache[gameState.ghostPlayer].draw(canvasGraphics, px, py, gameState.routeTime / 100);
    }

    /**
     * Draws a label line and a row of three numbers only once gameState.totalTime() exceeds limit,
     * otherwise returns the position unchanged so hidden rows leave no gap. The first argument is
     * the vertical position and the second the label's text id; the result is the position below
     * the row plus one valueText line.
     */
    private int drawChain(int x, int y, int a, int b, int c, int limit) {
        if (gameState.totalTime() > limit) {
            x = drawBar(Hud.labelText.drawLine(canvasGraphics, centerX, x, y), a, b, c) + Hud.valueText.lineHeight;
        }
        return x;
    }

    /**
     * Here x is the vertical position and y, a, b are the three numbers, drawn at columns 30, 105
     * and 150 with text ids 97 and 98 between them; the return is the position after the last
     * value.
     */
    private int drawBar(int x, int y, int a, int b) {
        Hud.valueText.alignment = 0;
        Hud.valueText.drawValue(canvasGraphics, 30, x, y, 1);
        Hud.valueText.alignment = 0;
        Hud.valueText.drawLine(canvasGraphics, 90, x, 97);
        Hud.valueText.drawValue(canvasGraphics, 105, x, a, 1);
        Hud.valueText.drawLine(canvasGraphics, 130, x, 98);
        return Hud.valueText.drawValue(canvasGraphics, 150, x, b, 6);
    }

    /** Draws stage record summary during clear/fail animations. */
    private void drawLevelStats() {
        Hud.labelText.alignment = 1;
        if (gameState.stageKind != 3) {
            // The rows appear one after another: fruit after 750 ticks, time after 1500, bonus
            // balls after 2250 (skipped in world 3), and the total after 3000. Each chain takes
            // the position returned by the previous one.
            int y1 = drawChain(drawChain(30, 87, gameState.fruit * 100, gameState.fruitMultiplier, gameState.fruitPoints, 750), 90, gameState.timePoints / gameState.pointsPerSecond, gameState.pointsPerSecond, gameState.timePoints, 1500);
            if (Levels.world != 3) {
                y1 = drawChain(y1, 99, 1000, gameState.bonusBalls, gameState.bonusBalls * 1000, 2250);
            }
            if (gameState.totalTime() > 3000) {
                int y2 = Hud.labelText.drawLine(canvasGraphics, centerX, y1, 100);
                // The total counts up over 1500 ticks: at totalTime 3750, extra is 750 and
                // total*750/1500 shows half the total, capped by Math.min at the full total.
                int extra = gameState.totalTime() - 3000;
                int barLen = Math.min(gameState.total, gameState.total * extra / 1500);
                Hud.labelText.drawValue(canvasGraphics, centerX, y2, barLen, 0);
                return;
            }
            return;
        }
        // Stage kind 3 shows the timed summary in place of the point rows.
        drawSummary();
    }

    /** Draws the result and menu screens of the end phases. */
    private void drawMenuRows() {
        // Counts the nonzero entries of Keys.pressTimes; it is shown as a result row in the
        // default branch.
        int starCount = 0;
        for (int i = 0; i < Keys.pressTimes.length; i++) {
            if (Keys.pressTimes[i] != 0) {
                starCount++;
            }
        }
        // Despite its name this is the title text id passed to drawLine below; 103 unless the
        // phase picks another.
        int rowSpace = 103;
        switch (Levels.phase) {
        case 11:
            // Worlds 0 and 1 use title 59, later worlds title 38; the empty bonusFlag test has no
            // effect.
            if (Levels.world + 1 < 3) {
                rowSpace = 59;
                break;
            }
            if (gameState.bonusFlag) {
            }
            rowSpace = 38;
            break;
        case 14: rowSpace = 8; break;
        case 15:
            rowSpace = 85;
            // For stage kind 3 phase 15 draws nothing at all, not even the option list.
            if (gameState.stageKind == 3) {
            	return;
            }
            break;
        }
        Hud.labelText.alignment = 1;
        int y = Hud.labelText.drawLine(canvasGraphics, centerX, 20, rowSpace);
        y += 10;
        // Saved so the default branch can start its right-hand values on the same rows as the
        // labels.
        int menuStartY = y;
        switch (Levels.phase) {
        case 11:
            Hud.valueText.alignment = 1;
            if (Levels.world + 1 < 3) {
                int y2 = Hud.valueText.drawLine(canvasGraphics, centerX, y, 38);
                y = Hud.valueText.drawLine(canvasGraphics, centerX, y2, 32 + Levels.world + 1);
            } else {
                if (gameState.bonusFlag) {
                    y = Hud.valueText.drawLine(canvasGraphics, centerX, y, 35);
                } else {
                    y = Hud.valueText.drawLine(canvasGraphics, centerX, y, 37);
                }
            }
            break;
        case 14:
            break;
        case 15:
            if (gameState.stageKind == 2 || gameState.stageKind == 4) {
                int bestValue = 0;
                int bestIndex = 0;
                // Finds the row with the largest column 1; the strict comparison keeps the first
                // row on ties, and when all values are 0 the table is skipped.
                for (int r = 0; r < StageScreen.stageRows.length; r++) {
                    int value = StageScreen.stageRows[r][1];
                    if (bestValue < value) {
                        bestValue = value;
                        bestIndex = r;
                    }
                }
                if (bestValue != 0) {
                    int y2 = Hud.labelText.drawLine(canvasGraphics, centerX, y, 124 + bestIndex);
                    y = Hud.labelText.drawLine(canvasGraphics, centerX, y2, 17);
                    for (int r = 0; r < StageScreen.stageRows.length; r++) {
                        Hud.valueText.alignment = 0;
                        Hud.valueText.drawLine(canvasGraphics, 20, y, 124 + r);
                        Hud.valueText.alignment = 2;
                        y = Hud.valueText.drawValue(canvasGraphics, super.width - 20, y, StageScreen.stageRows[r][1], 6);
                    }
                }
            }
            // Text 173 is drawn in a box whose height findLineCount measures at the same width.
            if (BaseCanvas.extraUnlocked) {
                Hud.valueText.alignment = 1;
                int boxH = findLineCount(Hud.valueText, 173, super.width - 20);
                TextItem item = ResourceLoader.texts[173];
                Hud.valueText.drawBox(canvasGraphics, 10, y, super.width - 20, boxH, item.data, 0);
                y += boxH;
                break;
            }
            break;
        default:
            Hud.valueText.alignment = 0;
            // Labels go down the left edge while rowY walks the same rows on the right.
            for (int i = 0; i < RESULT_LABELS.length; i++) {
                y = Hud.valueText.drawLine(canvasGraphics, 10, y, RESULT_LABELS[i]);
            }
            int rightX = super.width - 10;
            int rowY = menuStartY;
            Hud.valueText.alignment = 2;
            rowY = Hud.drawRank(Hud.valueText, canvasGraphics, rightX, rowY, gameState.vsBest);
            rowY = Hud.drawRank(Hud.valueText, canvasGraphics, rightX, rowY, gameState.vsTarget);
            rowY = Hud.valueText.drawValue(canvasGraphics, rightX, rowY, gameState.distanceRolled / 10000, 4);
            // Average speed is distance divided by routeTime, so it needs a nonzero routeTime.
            rowY = Hud.valueText.drawValue(canvasGraphics, rightX, rowY, gameState.distanceRolled / gameState.routeTime, 4);
            rowY = Hud.valueText.drawValue(canvasGraphics, rightX, rowY, starCount, 4);
            y = Hud.valueText.drawValue(canvasGraphics, rightX, rowY, gameState.fruit, 4);
            break;
        }
        // The option ids are rebuilt on every frame from the stage kind and phase; cursorSlot is
        // the title text id for drawOptionList, -1 meaning no title.
        gameState.menuIds = new int[END_MENU_ITEMS[gameState.stageKind].length];
        int cursorSlot = -1;
        int titleY = y + 20;
        if (gameState.menuType == 0) {
            for (int i = 0; i < gameState.menuIds.length; i++) {
                int id = END_MENU_ITEMS[gameState.stageKind][i];
                gameState.menuIds[i] = id;
            }
            // A kind-3 stage with a single stage row gets id 165 as its first option.
            if (gameState.stageKind == 3 && StageScreen.stageRows.length == 1) {
                gameState.menuIds[0] = 165;
            }
            if (Levels.phase == 14) {
                gameState.menuIds = new int[2];
                gameState.menuIds[0] = 2;
                gameState.menuIds[1] = 3;
            } else if (Levels.phase == 15 || (Levels.phase == 11) || ((gameState.stageKind == 2 || gameState.stageKind == 4) && Levels.phase == 15)) {
                gameState.menuIds = new int[1];
                gameState.menuIds[0] = 4;
                if (BaseCanvas.extraUnlocked) {
                    cursorSlot = 175;
                    gameState.menuIds = new int[2];
                    gameState.menuIds[0] = 3;
                    gameState.menuIds[1] = 2;
                }
            }
        } else {
            gameState.menuIds = new int[2];
            gameState.menuIds[0] = 3;
            gameState.menuIds[1] = 2;
            cursorSlot = 14;
        }
        drawOptionList(cursorSlot, titleY);
    }

    /** Draws stage-cleared summary results. */
    private void drawSummary() {
        Hud.labelText.alignment = 1;
        int y;
        // When the route time reaches a nonzero threshold, the threshold is shown, then on one row
        // the difference on the right and the route time on the left; otherwise only the route
        // time is shown under text 134.
        if (gameState.routeTime >= Levels.board.starThresholds[gameState.levelIndex] && Levels.board.starThresholds[gameState.levelIndex] != 0) {
            int y1 = Hud.labelText.drawLine(canvasGraphics, centerX, 30, 135);
            int y2 = Hud.drawCounter(Hud.labelText, canvasGraphics, centerX, y1, Levels.board.starThresholds[gameState.levelIndex]);
            y2 += 20;
            int extra = gameState.routeTime - Levels.board.starThresholds[gameState.levelIndex];
            Hud.labelText.alignment = 2;
            Hud.drawRank(Hud.labelText, canvasGraphics, super.width - 20, y2, extra);
            Hud.labelText.alignment = 0;
            y = Hud.drawCounter(Hud.labelText, canvasGraphics, 20, y2, gameState.routeTime);
        } else {
            int y1 = Hud.labelText.drawLine(canvasGraphics, centerX, 30, 134);
            y = Hud.drawCounter(Hud.labelText, canvasGraphics, centerX, y1, gameState.routeTime);
        }
        y += 20;
        // Identity order, so rows are listed in stage order.
        int[] order = new int[StageScreen.stageRows.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = 0; i < StageScreen.stageRows.length; i++) {
            int row = order[i];
            Hud.valueText.alignment = 0;
            Hud.valueText.drawLine(canvasGraphics, 20, y, 137 + i);
            Hud.valueText.alignment = 1;
            if (StageScreen.stageRows[row][5] != 0) {
                Hud.drawCounter(Hud.valueText, canvasGraphics, centerX, y, StageScreen.stageRows[row][5]);
                Hud.valueText.alignment = 2;
                int delta;
                // The difference equals the stored value only when the threshold is 0; it is then
                // shown as 0. Example: 5200 against 5000 gives 200, against 0 gives 0.
                if ((delta = StageScreen.stageRows[row][5] - Levels.board.starThresholds[gameState.levelIndex]) == StageScreen.stageRows[row][5]) {
                    delta = 0;
                }
                y = Hud.drawRank(Hud.valueText, canvasGraphics, super.width - 20, y, delta);
                continue;
            }
            // Rows with no stored value draw two empty texts and take the next position from the
            // centered one.
            Hud.valueText.drawText(canvasGraphics, super.width - 20, y, new byte[]{});
            y = Hud.valueText.drawText(canvasGraphics, centerX, y, new byte[]{});
        }
        // The summary ends with a single option 4 and no title.
        gameState.menuIds = new int[1];
        gameState.menuIds[0] = 4;
        drawOptionList(-1, y + 20);
    }

    /**
     * y is the bar's vertical center; the bar is 16 pixels high, so it starts 8 above.
     */
    private void drawPanelBar(int x, int y, int width) {
        y -= 8;
        canvasGraphics.setClip(x, y, width - 16, 16);
        // The left part is the image's left edge clipped to width-16; the right cap is the image
        // shifted so its columns from 112 onward fall in the last 16 pixels. Anchor 20 is
        // TOP|LEFT.
        canvasGraphics.drawImage(panelImage, x, y, 20);
        canvasGraphics.setClip(x + width - 16, y, 17, 16);
        canvasGraphics.drawImage(panelImage, x + width - 16 - 112, y, 20);
        // Clip is reset to the full screen so later drawing is not cut off.
        canvasGraphics.setClip(0, 0, super.width, super.height);
    }

    private void drawHud() {
        // The header is drawn after the arrows so its title sits above them.
        drawTopStatus();
        drawOffscreenArrows();
        drawHeader();
    }

    private void drawTopStatus() {
        int rightEdge = super.width - 5;
        // Anchor 17 is TOP|HCENTER.
        canvasGraphics.drawImage(topBarImage, centerX, 5, 17);
        Hud.labelText.alignment = 1;
        if (gameState.stageKind != 3) {
            int time;
            // Time under 100 is shown as 0.
            if ((time = gameState.timeLeft) < 100) {
                time = 0;
            }
            drawScore(centerX, 35, time / 10 % 100, 2, 1);
            // Seconds are always shown above 10000; below that they blink, shown while time/200 is
            // even: 9300 gives 46 and is shown, 9500 gives 47 and is hidden.
            if (time > 10000 || time / 200 % 2 == 0) {
                Hud.labelText.drawValue(canvasGraphics, centerX, 17, time / 1000, 2);
            }
            drawPanelBar(super.width - 55, 10, 54);
            drawPanelBar(super.width - 71, 30, 70);
            coinSprite.draw(canvasGraphics, super.width - 40, 10, gameState.playerType);
            drawScore(rightEdge, 10, gameState.balls, 2, 2);
            drawScore(rightEdge, 30, Levels.score, 6, 2);
            drawPanelBar(1, 10, 54);
            drawPanelBar(1, 30, 70);
            drawScore(5, 30, gameState.speedLevel(), 3, 0);
            textRenderer.alignment = 0;
            textRenderer.drawLine(canvasGraphics, 37, 30, 101);
            drawScore(5, 10, gameState.levelNum, 3, 0);
            flagSprite.draw(canvasGraphics, 45, 10, 0);
        } else {
            // Stage kind 3 shows elapsed route time in place of the countdown, with three digits
            // for seconds.
            Hud.labelText.drawValue(canvasGraphics, centerX, 17, gameState.routeTime / 1000, 3);
            drawScore(centerX, 35, gameState.routeTime / 10 % 100, 2, 1);
        }
        if (Levels.world == 3) {
            Hud.labelText.drawValue(canvasGraphics, centerX - 30, 280, gameState.fruit, 3);
            Hud.labelText.drawChar(canvasGraphics, centerX - 8, 280, (byte) 47);
            Hud.labelText.drawValue(canvasGraphics, centerX + 24, 280, gameState.fruitTotal, 3);
        }
        // The progress bar is left out while the pause menu (mode 9) is up.
        if (StageScreen.mode() != 9) {
            drawProgressBar();
        }
    }

    private void drawTutorialHint() {
        // Stage kinds 2, 3 and 4 show the text 137 plus the player id.
        if (gameState.stageKind == 2 || gameState.stageKind == 3 || gameState.stageKind == 4) {
            Hud.valueText.alignment = 0;
            Hud.valueText.drawLine(canvasGraphics, 15, 50, 137 + gameState.player);
        }
    }

    /**
     * Sets the renderer's alignment before each value since the same renderer is shared by left,
     * centered and right numbers.
     */
    private void drawScore(int x, int y, int value, int digits, int align) {
        textRenderer.alignment = align;
        textRenderer.drawValue(canvasGraphics, x, y, value, digits);
    }

    private void drawFooterButtons() {
    	// Modes 2 and 10 add frame 1 of the help icon at the bottom left; frame 0 at the bottom
    	// right is shown in every mode but 9.
    	if (StageScreen.mode() == 2 || StageScreen.mode() == 10) {
    		helpIcon.draw(canvasGraphics, 15, super.height - 15, 1);
        }
        if (StageScreen.mode() != 9) {
           	helpIcon.draw(canvasGraphics, super.width - 10, super.height - 10, 0);
        }
        if (StageScreen.mode() == 1) {
            Hud.valueText.alignment = 0;
            Hud.valueText.drawLine(canvasGraphics, 5, super.height - 12, 58);
        } else if (StageScreen.mode() == 12 || StageScreen.mode() == 15 || StageScreen.mode() == 11 || StageScreen.mode() == 14 || ((StageScreen.mode() == 6) && gameState.stageKind == 3) || StageScreen.mode() == 9) {
            Hud.valueText.alignment = 0;
            Hud.valueText.drawLine(canvasGraphics, 5, super.height - 12, 7);
        }
    }

    private void drawProgressBar() {
        // Integer percent of progress; maxProgress must be nonzero.
        int filled = gameState.progress * 100 / gameState.maxProgress;
        int barX = (super.width >> 1) - 50;
        drawPanelBar(barX - 10, super.height - 10, 120);
        // One 4-pixel cell per 4 percent, so 100 percent gives 25 cells. The blend factor grows
        // with the cell: cell 12 gives 3072/100*4 = 120, cell 24 gives 244.
        for (int i = 0; i < filled / 4; i++) {
            int barColor = Hud.blendColor(12255232, 65280, (i << 8) / 100 * 4);
            canvasGraphics.setColor(barColor);
            canvasGraphics.fillRect(i * 4 + barX, super.height - 15, 4, 10);
        }
        // Resets the color so later drawing does not inherit the last cell color.
        canvasGraphics.setColor(16777215);
    }

    /** Sets a new sub-phase and restarts the phase timer. */
    public final void setPhase(int next) {
        // Setting the same phase again does not restart the timer or show the title again.
        if (next != phase) {
            phaseStart = GameScreen.animTick;
            phase = next;
            phaseDone = false;
        }
    }

    /** Elapsed ticks since the current phase began. */
    private int elapsedSincePhase() {
        return GameScreen.animTick - phaseStart;
    }

    /**
     * Draws the bobbing phase title for 4.5 seconds after a phase change,
     * then marks the phase as done.
     */
    private void drawHeader() {
        // Once the title has timed out nothing is drawn until setPhase picks a new phase.
        if (phaseDone) {
            return;
        }
        int elapsed;
        if ((elapsed = elapsedSincePhase()) < 4500) {
            int centerXLocal = centerX;
            // The vertical position follows MathUtil.sine of the elapsed time, scaled by half the
            // screen height.
            int bob = MathUtil.scale(MathUtil.sine(elapsed * 7 * 3000 >> 12) * (super.height >> 1));
            Hud.labelText.alignment = 1;
            switch (StageScreen.mode()) {
            case 2:
            case 4:
            case 13:
            	// For the first 2000 ticks, outside kind 3 and world 3 and when a route exists,
            	// text 130, 131 or 132 is shown below the center depending on gameState.variant.
            	if (gameState.stageKind != 3 && elapsed < 2000 && gameState.hasRoute && Levels.world != 3) {
                   	int iconId = 130;
                   	if (gameState.variant == 1) {
                   		iconId = 131;
                   	} else if (gameState.variant == 3) {
                   		iconId = 132;
                   	}
                    Hud.labelText.drawLine(canvasGraphics, centerX, centerY + 25, iconId);
            	}
            	break;
            case 9:
                // In mode 9 nothing is drawn, but the timer keeps running and can still time out.
                return;
            }
            int headerY = bob;
            // In phase 51 of kinds 2, 3 and 4 the player's label is drawn first and the title goes
            // below it.
            if ((gameState.stageKind == 2 || gameState.stageKind == 3 || gameState.stageKind == 4) && phase == 51) {
                headerY = Hud.labelText.drawLine(canvasGraphics, centerXLocal, headerY, 124 + gameState.player);
            }
            // The phase value is used directly as the title's text id.
            Hud.labelText.drawLine(canvasGraphics, centerXLocal, headerY, phase);
            return;
        }
        phaseDone = true;
    }

    /** Draws the level intro text, the optional level tip and the phase title. */
    private void drawSidePanel() {
        // The intro text is 177 plus the level's tip index, in a box three lines high.
        TextItem item = ResourceLoader.texts[177 + gameState.tipIndex()];
        Hud.labelText.alignment = 1;
        Hud.labelText.drawBox(canvasGraphics, 20, 80, super.width - 40, Hud.labelText.lineHeight * 3, item.data, 0);
        // Column 2 of the level definition holds the tip id, -1 meaning no tip.
        if (Levels.levelDefs[gameState.levelIndex][2] != -1) {
            drawLevelTip();
        }
        drawHeader();
    }

    /** Draws the level tip text in a framed box near the bottom of the screen. */
    private void drawLevelTip() {
        // Box width is the screen width minus 28.
        int boxW = super.width - 14 - 10 - 4;
        int tipId = Levels.levelDefs[gameState.levelIndex][2];
        TextItem item = ResourceLoader.texts[tipId + 240];
        int lines = 1;
        int lineH = Hud.valueText.lineHeight;
        int lastChar = item.length() - 1;
        byte[] text = item.data;
        // add lines until the whole text fits
        for (; Hud.valueText.drawBox(null, 0, 0, boxW, lines * lineH, text, 0) < lastChar; lines++) {
        }
        int boxH = lineH * lines;
        // The box is placed 25 pixels above the bottom edge, with the text starting one line below
        // its top.
        int boxY = super.height - boxH - 25;
        drawPanelFrame(boxY, boxH);
        Hud.valueText.drawBox(canvasGraphics, 12, boxY + lineH, boxW, boxH, item.data, 0);
    }

    /** Draws edge arrows toward the off-screen target and, in mode 10, the scroll arrows. */
    private void drawOffscreenArrows() {
        int dirFlag = -1;
        // Position of the tracked type-16 cell relative to the view's top-left, clamped into the
        // margins 25 to width-25 and 50 to height-30.
        int edgeX = touchX - cameraX;
        int edgeY = touchY - cameraY;
        int maxEdgeX = super.width - 5 - 20;
        int maxEdgeY = super.height-10 - 20;
        // Each clamp sets its own edge flag (0 right, 2 bottom, 4 left, 6 top); later checks
        // overwrite earlier ones, and the corner checks below replace them with 1, 3, 5 or 7.
        if (edgeX > maxEdgeX) {
            edgeX = maxEdgeX;
            dirFlag = 0;
        }
        if (edgeY > maxEdgeY) {
            edgeY = maxEdgeY;
            dirFlag = 2;
        }
        if (edgeX < 25) {
            edgeX = 25;
            dirFlag = 4;
        }
        if (edgeY < 50) {
            edgeY = 50;
            dirFlag = 6;
        }
        if (edgeY >= maxEdgeY && edgeX >= maxEdgeX) {
            dirFlag = 1;
        }
        if (edgeY >= maxEdgeY && edgeX <= 25) {
            dirFlag = 3;
        }
        if (edgeY <= 50 && edgeX <= 25) {
            dirFlag = 5;
        }
        if (edgeY <= 50 && edgeX >= maxEdgeX) {
            dirFlag = 7;
        }
        if (dirFlag != -1) {
            int alpha;
            // The larger axis distance lowers the blend by a quarter of it, floored at 0: 400
            // pixels gives 255-100 = 155.
            if ((alpha = 255 - (Math.max(Math.abs(touchX - cameraX), Math.abs(touchY - cameraY)) >> 2)) < 0) {
                alpha = 0;
            }
            int arrowColor = Hud.blendColor(16711680, 65280, alpha + Hud.oscillate(0, 60, 20));
            // World 3 gets no target arrow.
            if (Levels.world != 3) {
                Hud.drawArrow(canvasGraphics, edgeX, edgeY, arrowColor, dirFlag);
            }
        }
        // In mode 10 a scroll arrow is drawn at each edge whose flag updateCamera left set.
        if (StageScreen.mode() == 10) {
            if (showLeftArrow) {
            	Hud.drawArrow(canvasGraphics, 25, super.height >> 1, 65280, 9);
            }
            if (showRightArrow) {
            	Hud.drawArrow(canvasGraphics, maxEdgeX, super.height >> 1, 65280, 8);
            }
            if (showUpArrow) {
            	Hud.drawArrow(canvasGraphics, super.width >> 1, 50, 65280, 10);
            }
            if (showDownArrow) {
            	Hud.drawArrow(canvasGraphics, super.width >> 1, maxEdgeY, 65280, 11);
            }
        }
    }

    /** Draws the marker overlay. */
    private void drawOverlay() {
		super.markers.paint(canvasGraphics);
    }

    /** Draws a titled option list. */
    private void drawOptionList(int titleIndex, int y) {
        // When the menu has fewer items than before, an out-of-range cursor wraps back to the
        // first item.
        if (gameState.menuCursor > gameState.menuIds.length - 1) {
            gameState.menuCursor = 0;
        }
        drawOptionsBox(titleIndex, gameState.menuIds, gameState.menuCursor, y);
    }

    /** Draws the pause menu, or the two-option confirm box. */
    private void drawConfirmMenu() {
        if (gameState.pauseMenuType == 0) {
            // Up to four ids fit in six slots: 11, then 40 for kinds 0, 1 and 3, then the sound
            // item, then 16. Kind 2 therefore gets three options.
            int[] ids = new int[6];
            int count = 0;
            count++;
            ids[0] = 11;
            if (gameState.stageKind == 0 || gameState.stageKind == 3 || gameState.stageKind == 1) {
                count++;
                ids[1] = 40;
            }
            // Sound option 0 gives item 141; otherwise 151 when sound is on and 152 when off.
            if (GameScreen.soundOption == 0) {
                ids[count++] = 141;
            } else {
                ids[count++] = 151 + (GameScreen.soundOn ? 0 : 1);
            }
            ids[count++] = 16;
            gameState.menuIds = new int[count];
            System.arraycopy(ids, 0, gameState.menuIds, 0, count);
            drawOptionList(79, 55);
            return;
        }
        // Any nonzero pause menu type shows the confirm box with options 3 and 2 under title 14.
        gameState.menuIds = new int[2];
        gameState.menuIds[0] = 3;
        gameState.menuIds[1] = 2;
        drawOptionList(14, 55);
    }

    /** Returns the box height needed to fit the whole text at the given width. */
    public static int findLineCount(Sprite renderer, int textId, int width) {
        // Returns a pixel height, not a line count: heights tried are 1, 1+lineHeight,
        // 1+2*lineHeight, so the result is one more than a multiple of lineHeight. The null
        // Graphics makes each drawBox call a measuring pass.
        int height = 1;
        TextItem item = ResourceLoader.texts[textId];
        for (; renderer.drawBox(null, 0, 0, width, height, item.data, 0) < item.length() - 1; height += renderer.lineHeight) {
        }
        return height;
    }

    /** Draws a framed panel background. */
    private void drawPanelFrame(int y, int height) {
        canvasGraphics.setColor(6834208);
        // The outer fill is inset 7 pixels on each side; the outline sits 5 pixels further in.
        canvasGraphics.fillRoundRect(7, y, super.width - 14, height, 20, 20);
        canvasGraphics.setColor(11042880);
        canvasGraphics.drawRoundRect(12, y + 5, (super.width - 14) - 10 - 1, (height - 10) - 1, 15, 15);
    }

    /** Updates the camera scroll and draws the map background. */
    private void applyMapTransform() {
        // Scrolling stops in phase 9, but the background is still painted at the camera position.
        if (Levels.phase != 9) {
        	Hud.camera.setScroll(pendingTurn);
        }
        Hud.camera.paint(canvasGraphics, cameraX, cameraY);
    }

    /**
     * Picks the car animation row and frame from the game state and draws
     * the car with its overlay sprite.
     */
    private void drawCharacter() {
        // Any hideTimer other than -1 hides the car.
        if (gameState.hideTimer != -1) {
            return;
        }
        int carX = gameState.carX;
        int carY = gameState.carY;
        int screenX = Hud.fixedToPx(carX << 12);
        int screenY = Hud.fixedToPx(carY << 12);
        int heading;
        // Heading is brought into 0..359, so -30 becomes 330.
        if ((heading = gameState.heading % 360) < 0) {
            heading += 360;
        }
        int direction = gameState.direction();
        int spriteFlag = 0;
        if (direction == -1) {
            spriteFlag = 2;
        }
        int prevState = animState;
        // pendingTurn accumulates, and each full 100 advances the frame: 80 plus 50 gives 130, so
        // the frame advances once and 30 is kept.
        animAccum += pendingTurn;
        while (animAccum > 100) {
            animAccum -= 100;
            animFrame++;
        }
        int crashFlag;
        boolean crashed;
        // A knock between 100 and 300 ticks ago, or gameState.crashed, picks row 6 with frames 0
        // and 1 alternating every 100 ticks.
        if ((crashed = (crashFlag = (((gameState.elapsedTicks - gameState.lastKnock) < 300 && ((gameState.elapsedTicks - gameState.lastKnock) > 100)) ? 1 : 0)) != 0 || gameState.crashed)) {
            animState = 6;
            animFrame = frameTick / 100 % 2;
            // For a crash without a knock the fall progress moves the frame: below 819 it becomes
            // 3 or 4, below 1365 it is 2, and later it stays 0 or 1. A knock uses frame 2.
            if (crashFlag == 0) {
                if (gameState.fallProgress < 819) {
                    animFrame += 3;
                } else if (gameState.fallProgress < 1365) {
                    animFrame = 2;
                }
            } else {
                animFrame = 2;
            }
        } else if (!gameState.stopped && !gameState.finished) {
            // Row 5 is used in modes 6 and 13, and in mode 2 while no key is held before 2000
            // ticks.
            if (StageScreen.mode() != 6 && StageScreen.mode() != 13 && (Keys.heldCount != 0 || gameState.totalTime() >= 2000 || StageScreen.mode() != 2)) {
                if (Keys.heldCount == 0 && gameState.idleTime() > 300) {
                    animState = 2;
                } else if (StageScreen.mode() == 4) {
                    animState = 4;
                    animFrame = frameTick / 200;
                } else {
                    // Row 1 cycles eight frames every 100 ticks, reversed when direction is -1;
                    // other rows take heading/60, giving 0 to 5.
                    if (animState == 1) {
                        animFrame = frameTick / 100 % 8;
                        if (direction == -1) {
                            if (gameState.playerType == 2) {
                                spriteFlag = 0;
                            }
                            animFrame = 8 - animFrame;
                        }
                    } else {
                        animFrame = heading / 60;
                    }
                    // Rows 0 and 1 switch only when the frame is a multiple of 8: above speed 60
                    // to row 1, below 30 to row 0; any other row falls back to 0.
                    if (gameState.speedLevel() > 60 && animFrame % 8 == 0) {
                        animState = 1;
                    } else if (gameState.speedLevel() < 30 && animFrame % 8 == 0) {
                        animState = 0;
                    } else if (animState != 1 && animState != 0) {
                        animState = 0;
                    }
                }
            } else {
                animState = 5;
            }
        } else {
            animState = 3;
            animFrame = frameTick / 200;
            spriteFlag = 0;
        }
        // A row change restarts at frame 0, overriding the frame picked above for that first
        // frame.
        if (prevState != animState) {
            animFrame = 0;
        }
        // Eight frames per row: row 1 with frame 11 gives 3 + 8 = 11.
        int frameIndex = Math.abs(animFrame % 8) + this.animState * 8;
        if (gameState.playerType == 2 && this.animState == 0 && direction == -1) {
            carSprite.draw(canvasGraphics, screenX - 2, screenY, frameIndex, spriteFlag);
        } else {
            carSprite.draw(canvasGraphics, screenX, screenY, frameIndex, spriteFlag);
        }
        if (crashed) {
            Image image = currentSprite.image;
            // When crashed, two 34 by 17 regions from x 136 of the ball image are drawn centered
            // 17 pixels left and right above the car in place of the ball.
            canvasGraphics.drawRegion(image, 136, 0, 34, 17, 0, screenX - 17, screenY - 17, 3);
            canvasGraphics.drawRegion(image, 136, 0, 34, 17, 0, screenX + 17, screenY - 17, 3);
            return;
        }
        // The ball frame falls as heading rises: 0 gives 16 and 359 gives 16 - 15 = 1.
        int scaleStep = 16 - heading / 23;
        currentSprite.draw(canvasGraphics, screenX, screenY, scaleStep);
    }

    private void drawPath(int x1, int y1, int x2, int y2, int length, int step, boolean flag, int extra) {
        int segments;
        // Dots are about 10 pixels apart, rounded up: length 25 gives 3 segments, and one extra
        // dot is added so both ends are drawn.
        if ((segments = length / 10) * 10 < length) {
            segments++;
        }
        if (segments <= 0) {
            return;
        }
        // Steps are kept in 12-bit fixed point so short dot spacing does not lose precision.
        int dx = ((x2 - x1) << 12) / segments;
        int dy = ((y2 - y1) << 12) / segments;
        segments++;
        int px = x1 << 12;
        int py = y1 << 12;
        // Inactive paths use the style's frame plus 7.
        int frame = flag ? step : step + 7;
        for (int i = 0; i < segments; i++) {
            trailSprite.draw(canvasGraphics, px >> 12, py >> 12, frame);
            px += dx;
            py += dy;
            // With sag set, py goes through MathUtil.wrap with extra+4096 after each step.
            if (extra > 0) {
                py = MathUtil.wrap(py, extra + 4096);
            }
        }
    }

    private static boolean hasFlag(int value, int mask) {
        // True when any bit of mask is set in value.
        if ((value & mask) > 0) {
            return true;
        }
        return false;
    }

    /** Initializes the node sequence array starting at the first type-1 cell. */
    public final void initSequence() {
        // If no type-1 cell exists the chain starts at index 0.
        int firstIndex = 0;
        int[] types = Levels.types();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 1) {
                firstIndex = i;
                break;
            }
        }
        int current = firstIndex;
        // Example: a chain 3, 7, then -1 fills [3, 7, -1, -1, ...]; once -1 is reached nextIndex
        // is no longer called.
        for (int i = 0; i < routeSlots.length; i++) {
            routeSlots[i] = current;
            if (current != -1) {
                current = gameState.nextIndex(current);
            }
        }
    }

    /** Draws connector lines between nodes. */
    private void drawLinks() {
        int[] types = Levels.types();
        StageScreen.Cell[] cells = Levels.cells();
        for (int i = 0; i < types.length; i++) {
            int x1 = Hud.fixedToPx(cells[i].x);
            int y1 = Hud.fixedToPx(cells[i].y);
            int[] data = Levels.cellData(i);
            int kind;
            switch (kind = types[i]) {
            case 2:
                int flags;
                // Flag 8 cells link to the next later type-2 cell with the same group (flags >> 8)
                // by two connectors 10 pixels either side; only the first match is drawn, so a
                // group links in pairs along index order.
                if (hasFlag(flags = data[2], 8)) {
                    int group = data[2] >> 8;
                    for (int j = i + 1; j < types.length; j++) {
                        int[] other;
                        if (j == i || types[j] != 2 || (other = Levels.cellData(j))[2] >> 8 != group) {
                            continue;
                        }
                        int x2 = Hud.fixedToPx(cells[j].x);
                        int y2 = Hud.fixedToPx(cells[j].y);
                        Hud.drawConnector(canvasGraphics, x1 - 10, y1, x2 - 10, y2, 12632256, 8421504);
                        Hud.drawConnector(canvasGraphics, x1 + 10, y1, x2 + 10, y2, 12632256, 8421504);
                        break;
                    }
                    break;
                }
                // Flag 128 is checked only when flag 8 is absent, and links the cell to its
                // nextIndex.
                if (hasFlag(flags, 128)) {
                    int linkIndex;
                    if ((linkIndex = gameState.nextIndex(i)) != -1) {
                        int x2 = Hud.fixedToPx(cells[linkIndex].x);
                        int y2 = Hud.fixedToPx(cells[linkIndex].y);
                        Hud.drawConnector(canvasGraphics, x1, y1, x2, y2, 12632256, 8421504);
                    }
                    break;
                }
                break;
                
            case 5:
                boolean free = true;
                // Type-5 cells on the route in routeSlots get no connector here.
                for (int k = 0; k < routeSlots.length; k++) {
                    if (routeSlots[k] == i) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    int linkIndex;
                    if ((linkIndex = gameState.nextIndex(i)) != -1) {
                        int x2 = Hud.fixedToPx(cells[linkIndex].x);
                        int y2 = Hud.fixedToPx(cells[linkIndex].y);
                        Hud.drawConnector(canvasGraphics, x1, y1, x2, y2, 12632256, 8421504);
                    }
                    break;
                }
                break;
            }
        }
    }

    /** Visibility culling: skips off-screen cells. */
    private boolean isVisible(int worldX, int worldY, int kind, int index) {
        // Offsets are relative to the camera and allow a 50-pixel margin past each edge.
        int dx = worldX - cameraX;
        int dy = worldY - cameraY;
        switch (kind) {
        case 2:
            int[] data;
            int hidden;
            // Type-2 cells are culled only vertically, and only when data[4] and the cell's idle
            // ticks are both zero; otherwise they are kept.
            if ((hidden = (data = Levels.cellData(index))[4]) == 0 && gameState.idleTicks[index] == 0) {
                if (dy < -50 || dy > super.height+50) {
                    return false;
                }
                break;
            }
            break;
            
        case 3:
        case 4:
        case 6:
        case 11:
        case 12:
        case 15:
            if (dx < -50 || dy < -50 || dx > super.width + 50 || dy > super.height + 50) {
                return false;
            }
            break;
        // Type 16 records its position before the test, so the tracked target updates even when
        // the cell is off screen; the last type-16 cell checked wins. It then falls through to the
        // vertical test of type 18.
        case 16:
            touchX = worldX;
            touchY = worldY;
        case 18:
            if (dy < -50 || dy > super.height + 50) {
                return false;
            }
            break;

        }
        // Types not listed, such as 19, 20 and 21, are never culled.
        return true;
    }

    public static void computeBounds(int[] types, StageScreen.Cell[] cells) {
        // Expects at least one type-7 cell; with none, reading xs[0] throws.
        int count = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 7) {
                count++;
            }
        }
        int[] xs = new int[count];
        int[] ys = new int[count];
        int fill = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 7) {
                xs[fill] = cells[i].x;
                ys[fill++] = cells[i].y;
            }
        }
        int maxX0 = xs[0];
        for (int i = 0; i < xs.length; i++) {
            if (xs[i] > maxX0) {
                maxX0 = xs[i];
            }
        }
        int minX0 = xs[0];
        for (int i = 0; i < xs.length; i++) {
            if (xs[i] < minX0) {
                minX0 = xs[i];
            }
        }
        int maxY0 = ys[0];
        for (int i = 0; i < ys.length; i++) {
            if (ys[i] > maxY0) {
                maxY0 = ys[i];
            }
        }
        // Only the minimum x, maximum x and maximum y are kept, converted from fixed point to
        // pixels.
        minX = Hud.fixedToPx(minX0);
        maxX = Hud.fixedToPx(maxX0);
        maxY = Hud.fixedToPx(maxY0);
    }

    /** Iterates over all map cells drawing each by type. */
    private void drawEntities() {
        int[] types = Levels.types();
        StageScreen.Cell[] cells = Levels.cells();
        // Shared bobbing offset for pickups, flags and text cells, from elapsedTicks converted to
        // pixels.
        int labelOffset = Hud.tileToPx(Hud.oscillateAt(0, 5, 20, gameState.elapsedTicks));
        int x = 0;
        int y = 0;
        for (int i = 0; i < types.length; i++) {
            boolean visible;
            // Cells whose visible flag is false skip the culling test; x and y are only refreshed
            // for flagged cells and are unused otherwise.
            if (visible = Levels.visibleFlags()[i]) {
                x = Hud.fixedToPx(cells[i].x);
                y = Hud.fixedToPx(cells[i].y);
                visible = isVisible(x, y, types[i], i);
            }
            if (visible) {
                int[] data = Levels.cellData(i);
                int kind;
                switch (kind = types[i]) {
                case 2:
                    drawRoute(i, x, y, data);
                    break;
                case 3:
                    pickupSprite.draw(canvasGraphics, x, y + labelOffset, frameTick / 200);
                    break;
                case 4:
                    flagSprite.draw(canvasGraphics, x, y + labelOffset, frameTick / 200);
                    break;
                case 6:
                    // The node shows frame 1 only for the pad cell, with no checkpoint or the
                    // checkpoint on the pad, within 300 idle ticks.
                    if (i == gameState.padCell && (gameState.checkpoint == -1 || gameState.checkpoint == gameState.padCell) && gameState.idleTime() < 300) {
                    	nodeSprite.draw(canvasGraphics, x, y, 1);
                        break;
                    }
                    nodeSprite.draw(canvasGraphics, x, y, 0);
                    break;
                case 11:
                    if (i == gameState.padCell && (gameState.checkpoint == -1 || gameState.checkpoint == gameState.padCell) && gameState.idleTime() < 300) {
                    	altNodeSprite.draw(canvasGraphics, x, y, 1);
                        break;
                    }
                    altNodeSprite.draw(canvasGraphics, x, y, 0);
                    break;
                case 12:
                	drawEffect(x, y, data);
                	break;
                case 15:
                    spinnerSprite.draw(canvasGraphics, x, y, frameTick / 200);
                    break;
                case 16:
                    drawTrack(i, data);
                    break;
                case 18:
                    drawMeter(i, data);
                    break;
                case 19:
                    drawBadge(i, x, y);
                    break;
                case 20:
                    drawSlot(i);
                    break;
                case 21:
                	int barW = super.width - 100;
                	// Text 251 plus data[2], in a box 100 pixels narrower than the screen,
                	// centered on the cell.
                	TextItem item = ResourceLoader.texts[251 + data[2]];
                	Hud.valueText.drawBox(canvasGraphics, x - barW / 2, y + labelOffset, barW, 100, item.data, 0);
                    break;
                }
            }
        }
    }

    private void drawSlot(int index) {
        int pairIndex;
        // A slot connector is drawn only when the cell has a next index and both key slots are
        // set.
        if ((pairIndex = gameState.nextIndex(index)) != -1) {
            int keyIndex = Keys.indexOf(index);
            StageScreen.Cell first = Keys.slots[keyIndex];
            StageScreen.Cell second = Keys.slots[keyIndex + 1];
            if (first != null && second != null) {
                int x1 = Hud.fixedToPx(first.x);
                int y1 = Hud.fixedToPx(first.y);
                int x2 = Hud.fixedToPx(second.x);
                int y2 = Hud.fixedToPx(second.y);
                Hud.drawConnector(canvasGraphics, x1, y1, x2, y2, 11184810, 5263440);
            }
        }
    }

    private void drawBadge(int index, int x, int y) {
        int lift = 0;
        // The pad cell's badge lift is 7 minus idle/50, floored at 0: idle 0 gives 7, 200 gives 3,
        // 400 gives 0. Other cells keep lift 0.
        if (index == gameState.padCell && (gameState.checkpoint == -1 || gameState.checkpoint == gameState.padCell) && (lift = 7 - gameState.idleTime() / 50) < 0) {
            lift = 0;
        }
        // The shadow frame stays 5 pixels below while the body rises by the lift.
        badgeSprite.draw(canvasGraphics, x, y + 5, 1);
        badgeSprite.draw(canvasGraphics, x, y - lift, 0);
    }

    private void drawEffect(int x, int y, int[] data) {
        int frame = 0;
        // data[1] picks the frame: 1 gives 3, 2 gives 5, 3 gives 6, anything else 0.
        switch (data[1]) {
        case 1:
            frame = 3;
            break;
        case 2:
            frame = 5;
            break;
        case 3:
            frame = 6;
            break;
        }
        labelSprite.draw(canvasGraphics, x, y, data[0], frame);
    }

    private void drawMeter(int index, int[] data) {
        int keyIndex = Keys.indexOf(index);
        int startX = Hud.fixedToPx(Keys.slots[keyIndex].x);
        int startY = Hud.fixedToPx(Keys.slots[keyIndex].y);
        int endX = Hud.fixedToPx(Keys.slots[keyIndex + 1].x);
        int dir;
        // Frames cycle through 0..2 every 100 ticks, reversed when data[0] is not positive:
        // frameTick 250 with positive data[0] gives -2, normalized to 1.
        if ((dir = -((frameTick) * ((data[0] > 0) ? 1 : -1) / 100) % 3) < 0) {
            dir += 3;
        }
        int startFrame = 2 - dir;
        // Caps use frames 0 to 2 and 6 to 8, body frames 3 to 5; with dir 1 these are 1, 7 and 4.
        int endFrame = 6 + startFrame;
        int capW = tileSprite.frameWidth(endFrame);
        int cursorX = startX;
        tileSprite.draw(canvasGraphics, cursorX, startY, startFrame);
        int nx = cursorX + tileSprite.frameWidth(startFrame);
        int bodyFrame = startFrame % 3 + 3;
        int bodyW = tileSprite.frameWidth(bodyFrame);
        // Body tiles repeat until the end cap would no longer fit before endX.
        for (; nx < endX - capW; nx += bodyW) {
            tileSprite.draw(canvasGraphics, nx, startY, bodyFrame);
        }
        tileSprite.draw(canvasGraphics, nx, startY, endFrame);
    }

    private void drawTrack(int index, int[] data) {
        int keyIndex = Keys.indexOf(index);
        int y = Hud.fixedToPx(Keys.slots[keyIndex].y) + 4;
        int a = data[0];
        int b = data[1];
        int half;
        // Both half and quarter are data[2] halved.
        int quarter = half = data[2] >> 1;
        int c = data[3];
        int d = data[4];
        int base;
        // Six stacks are laid end to end in tile units from the slot's x: base 10 with a 3, b 2,
        // data[2] 6 and c 4 gives starts 10, 13, 15, 18, 21 and 25.
        int x0 = base = Keys.slots[keyIndex].x >> 12;
        int x1 = base + a;
        int x2 = base + a + b;
        int x3 = base + a + b + half;
        int x4 = base + a + b + half + quarter;
        int x5 = base + a + b + half + quarter + c;
        drawStack(x2, y, half, 2);
        drawStack(x1, y, b, 1);
        drawStack(x0, y, a, 0);
        drawStack(x3, y, quarter, 3);
        drawStack(x4, y, c, 4);
        drawStack(x5, y, d, 5);
    }

    /** Draws the dotted segments of a route cell and its center image. */
    private void drawRoute(int index, int x, int y, int[] data) {
        int flags = data[2];
        int style = -1;
        boolean active = false;
        int keyIndex = Keys.indexOf(index);
        int segmentCount = Levels.segmentCount(index);
        int sag = 0;
        // Flag 64 cells start to sag 1000 ticks after their press, by a quarter of the extra
        // ticks: 1400 ticks gives 100.
        if (hasFlag(flags, 64) && Keys.pressTimes[index] != 0 && gameState.elapsedTicks - Keys.pressTimes[index] > 1000) {
            sag = (gameState.elapsedTicks - Keys.pressTimes[index] - 1000) / 4;
        }
        for (int i = 0; i < segmentCount; i++) {
            // The style is chosen once, by priority of flags 8, 64, 1, 16, 2, 128, with 2 as the
            // default.
            if (style == -1) {
                style = 2;
                if (hasFlag(flags, 8)) {
                    style = 6;
                } else if (hasFlag(flags, 64)) {
                    style = 5;
                } else if (hasFlag(flags, 1)) {
                    style = 0;
                } else if (hasFlag(flags, 16)) {
                    style = 3;
                } else if (hasFlag(flags, 2)) {
                    style = 4;
                } else if (hasFlag(flags, 128)) {
                    style = 1;
                }
                active = index == gameState.activePath;
            }
            // Each segment runs between consecutive key slots; the first segment's length is
            // doubled unless the cell has exactly two segments.
            drawPath(Hud.fixedToPx(Keys.slots[keyIndex].x), Hud.fixedToPx(Keys.slots[keyIndex].y), Hud.fixedToPx(Keys.slots[keyIndex + 1].x), Hud.fixedToPx(Keys.slots[keyIndex + 1].y),
                    Hud.fixedToPx((Levels.segmentLength(index, i) << 12) * (i == 0 && segmentCount != 2 ? 2 : 1)), style, active, sag);
            keyIndex++;
        }
        // The center image is drawn only if at least one segment was drawn and the cell is not
        // sagging.
        if (style != -1 && sag == 0) {
            canvasGraphics.drawImage(badgeImage, x, y + 4, 3);
        }
    }

    /** Renders a multiline text block as a selectable vertical menu. */
    private void drawOptionsBox(int titleIndex, int[] items, int cursor, int y) {
        // Records the item count in gameState.menuCount.
        gameState.menuCount = items.length;
        // Height is one valueText line per item plus 20, plus the title height and 4 when a title
        // is given.
        int rowH = Hud.valueText.lineHeight * items.length + 20;
        int boxW = (super.width - 14) - 10 - 1;
        int titleW = 0;
        if (titleIndex != -1) {
            titleW = findLineCount(Hud.labelText, titleIndex, boxW);
            rowH += titleW + 4;
        }
        drawPanelFrame(y, rowH);
        int rowY = y + 20;
        if (titleIndex != -1) {
            TextItem item = ResourceLoader.texts[titleIndex];
            Hud.labelText.alignment = 1;
            Hud.labelText.drawBox(canvasGraphics, 12, rowY, boxW, titleW, item.data, 0);
            rowY += 4 + titleW;
        }
        Hud.valueText.alignment = 1;
        for (int i = 0; i < items.length; i++) {
            // The cursor row gets an arrow at each side.
            if (i == cursor) {
                Hud.drawArrow(canvasGraphics, 27, rowY, 0, 8);
                Hud.drawArrow(canvasGraphics, (super.width -7) - 20, rowY, 0, 9);
            }
            rowY = Hud.valueText.drawLine(canvasGraphics, centerX, rowY, items[i]);
        }
    }

    private void drawStack(int x, int y, int count, int kind) {
        int startX = Hud.tileToPx(x);
        int lenB;
        int segs;
        // Segment count is the length in pixels divided by 16, at least 2.
        if ((segs = (lenB = Hud.tileToPx(count)) / 16) < 2) 
        	segs = 2;
        // Kinds 3 to 5 draw left to right and stop once past the view's right edge plus 8; kind 5
        // adds one tile.
        if (kind > 2) {
            int n = segs + 1;
            if (kind == 5) {
                ++n;
            }
            // Frame group is 5 minus kind: kind 3 uses frames 6 to 8, kind 4 uses 3 to 5, kind 5
            // uses 0 to 2, with +2 on the first tile, +1 in the middle, +0 on the last.
            int baseFrame = 3 - kind + 2;
            for (int i = 0; i < n; i++) {
                int px;
				if ((px = startX + 16 * i) > (super.width + cameraX + 8)) {
                    return;
                }
                int frame = baseFrame * 3;
                if (i == 0) {
                    frame += 2;
                } else if (i != n - 1) {
                    frame++;
                }
                stackSprite.draw(canvasGraphics, px, y, frame, 2);
            }
            return;
        }
        // Kinds 0 to 2 draw right to left and stop once left of the view minus 8; kind 0 adds a
        // tile at index -1.
        int first = 0;
        if (kind == 0) {
            --first;
        }
        for (int i = segs; i >= first; i--) {
            int px;
			if ((px = startX + 16 * i) < (cameraX - 8)) 
				return;
            int frame = kind * 3;
            if (i == segs) {
                frame += 2;
            } else if (i != first) {
                frame++;
            }
            stackSprite.draw(canvasGraphics, px, y, frame, 0);
        }
    }

    /** Adds two markers above the car. */
    public final void addSideMarkers() {
        // Both markers are placed in the same coordinates as gameState.carX and carY, 20 to each
        // side and 30 above.
        super.markers.add(gameState.carX - 20, gameState.carY - 30, 0);
        super.markers.add(gameState.carX + 20, gameState.carY - 30, 0);
    }

    /** Adds a type-4 marker above the car. */
    public final void addOverheadMarker() {
        super.markers.add(gameState.carX - 20, gameState.carY - 20, 4);
    }

    /** Adds moving cursor overlay to the map. */
    public final void drawCursor() {
        int px = gameState.carX - 17;
        int py = gameState.carY - 17;
        // While the cursor marker is active it is moved rather than added again, keeping a single
        // cursor.
        if (markerId != -1 && super.markers.active[markerId]) {
            if (markerId != -1) {
				markers.move(markerId, px, py);
            }
            return;
        }
		markerId = markers.add(px, py, 1);
    }

    /** Adds an arrow marker at a map position. */
    public final void addMarker(int x, int y) {
		markers.add(x, y, 2);
    }

    /** Adds a center icon marker. */
    public final void drawCenteredIcon(int x, int y) {
        // The position is shifted by half of Layout.sizes[5] so the icon is centered on it.
        int ix = x - (Layout.sizes[5][0] >> 1);
        int iy = y - (Layout.sizes[5][1] >> 1);
		markers.add(ix, iy, 5);
    }

    /** Adds a target marker below the car unless one is still active. */
    public final void drawTarget() {
        // A new target is added only when none exists or the last one is no longer active.
        if (selectedUnit == -1 || !markers.active[selectedUnit]) {
            selectedUnit = markers.add(gameState.carX, gameState.carY + 17, 3);
        }
    }
}
