/*
 * Drives one patrolling map enemy as a tick-based state machine and draws it. Each frame the
 * caller passes the camera offset to render, which refreshes the tile cell from the pixel
 * position. It runs update only when the enemy is on screen, has a throw in flight, or is within
 * five tiles of the hero, then draws body, head, weapon, projectile and health bar. update
 * advances stateTimer and moves between idle, alert, walk, turn, retreat, layer-change, throw and
 * dying states, using detectPlayer to scan the tile map ahead. World state such as the tile map,
 * hero cell, layer and score is shared through static GameCanvas fields.
 */
import javax.microedition.lcdui.Image;

public class Enemy {
    /**
     * Pixel position and the tile cell derived from it (pixels / 16, refreshed at the start of
     * render); stateTimer is incremented first thing in update and reset by most state changes.
     */
    public int startX = 0, startY = 0, posY = 0, tileX = 0, tileY = 0, stateTimer = 0;
    public byte startLayer = 0, difficulty = 0, maxHits = 0, type = 0;
    private byte state = 0;
    /**
     * scanLength and scanRows bound the detectPlayer sweep; cycleLength is the attack period and
     * windup the delay before a layer change starts moving, both set from difficulty; blinkTimer
     * counts the flicker draws left after a hit.
     */
    private byte scanLength = 6, scanRows = 4, cycleLength = 30, windup = 10, blinkTimer = 0;
    public byte hits = 3, layer = 1;
    public int range = 0;
    public boolean changesLayer = true, attacking = false, active = true;
    public byte attackPhase = 0;
    public int lastDir = 0;
    /**
     * dir is -1 for left and 1 for right, starting left; frameIndex selects from frameBase and
     * yOffsets and is not changed within this class.
     */
    private byte dir = -1, frameIndex = 0;
    /**
     * Set back to all true whenever a type 1 enemy starts an attack.
     */
    public boolean[] triggered = { true, true, true, true, true };
    /**
     * Projectile state for type 2: shotStep counts flight steps (0 before launch, -1 after
     * landing), shotDistance is the pixel gap to the hero's column at launch, and shotX and shotY
     * are the shot's current offset from the enemy.
     */
    public int shotStep = 0, shotDistance = 0, shotY = 0, shotX = 0;
    /**
     * Patrol progress in walk steps of 2 px each, kept within 0..range by walking and retreating.
     */
    private int rangePos = 0;
    public boolean throwing = false, shotLanded = false;
    private Image[] frames;
    /**
     * Head lift per frameIndex, also used to place the weapon sprite and health bar.
     */
    private final byte[] yOffsets = { -8, -6, -6 };
    /**
     * Added to a left-facing frame index to get the matching right-facing frame: 15 for type 2, 8
     * otherwise.
     */
    public int frameOffset;
    public int posX = 0;
    private byte[] frameBase = { 0, 8, 16 };
    /**
     * Body frames cycled by stateTimer % 4 while walking, retreating or changing layers.
     */
    private byte[] walkFrames = { 4, 5, 4, 6 };
    /**
     * Head frames for a throw, indexed by stateTimer % 5.
     */
    private byte[] throwFrames = { 1, 2, 2, 7, 8, 8 };

    /**
     * Records the spawn point and layer, starts idle with full hits, and picks attack timing from
     * difficulty.
     */
    public Enemy(int sx, int sy, byte difficulty, Image[] frames, int patrolRange,
                 byte maxHits, byte layer, boolean changesLayer, byte type) {
        this.posX = sx;
        this.posY = sy;
        this.tileX = (this.posX / 16);
        this.tileY = (this.posY / 16);
        this.frames = frames;
        this.state = 1;
        this.range = patrolRange;
        this.hits = maxHits;
        this.layer = layer;
        this.startX = sx;
        this.startY = sy;
        this.startLayer = layer;
        this.changesLayer = changesLayer;
        this.maxHits = maxHits;
        this.type = type;
        // Difficulty 0 and 1 share the 30/10 timing, 2 halves it, 3 attacks every 5 ticks with a
        // 1-tick windup; any other value keeps the field defaults.
        switch (difficulty) {
            case 0:
                cycleLength = 30;
                windup = 10;
                break;
            case 1:
                cycleLength = 30;
                windup = 10;
                break;
            case 2:
                cycleLength = 15;
                windup = 5;
                break;
            case 3:
                cycleLength = 5;
                windup = 1;
                break;
        }
        this.difficulty = difficulty;
        if (this.type == 2) {
            this.frameOffset = 15;
        } else {
            this.frameOffset = 8;
        }
    }

    /**
     * Advances one tick; states are 1 idle, 2 alert, 3 walk, 4 dying, 5 turn, 6 drop to layer 2, 7
     * climb to layer 1, 8 retreat, 9 throw.
     */
    public void update() {
        this.stateTimer++;
        switch (this.state) {
            case 1:
                // A sighting resets the timer, so the 15-tick turn check below cannot fire on the
                // same tick.
                if (detectPlayer(dir)) {
                    this.stateTimer = 0;
                    this.state = 2;
                }
                if (this.stateTimer >= 15) {
                    this.stateTimer = 0;
                    this.state = 5;        // TURN
                }
                break;
            case 2:
                if (detectPlayer(dir)) {
                    // stateTimer runs 1..cycleLength before the reset below, so with cycleLength
                    // 30 an attack is tried once every 30 ticks while the hero stays in view.
                    if (this.stateTimer % this.cycleLength == 0) {
                        if (!this.attacking) {
                            triggerAttack();
                        }
                    }
                } else if (this.state == 2) {
                    this.state = 1;
                }
                if (this.stateTimer >= this.cycleLength) {
                    this.stateTimer = 0;
                }
                // Hero on the enemy's row and no retreat running: if the hero is in the enemy's
                // own cell (facing left, range over 16) or one cell to its right (facing right),
                // back off for 8 ticks.
                if (this.tileY == GameCanvas.heroRow && this.retreatCount == 0) {
                    if (this.tileX == GameCanvas.heroCol) {
                        if (this.dir == -1) {
                            if (this.range > 16) {
                                this.state = 8;
                                this.retreatCount = 8;
                            }
                        }
                    }
                    if (this.tileX == GameCanvas.heroCol - 1) {
                        if (this.dir == 1) {
                            this.state = 8;
                            this.retreatCount = 8;
                        }
                    }
                }
                break;
            case 3:
                // Each walk tick moves 2 px and one rangePos step; reaching either patrol end or
                // running for range ticks returns to idle.
                if (this.stateTimer < this.range) {
                    this.posX += this.dir << 1;
                    this.rangePos += this.dir;
                    if (this.rangePos <= 0 || this.rangePos >= this.range) {
                        this.state = 1;
                    }
                } else {
                    this.stateTimer = 0;
                    this.state = 1;
                }
                // Checked after moving, so a sighting overrides the return to idle on the same
                // tick.
                if (detectPlayer(dir)) {
                    this.stateTimer = 0;
                    this.state = 2;
                }
                break;
            case 4:
                // stateTimer is 1 on the first dying tick because update increments before
                // switching.
                if (this.stateTimer == 1) {
                    GameCanvas.playSound(7);
                }
                // After 5 ticks the enemy deactivates, which stops render from calling update
                // again, so the drop or coin happens once; the cell is the enemy's own column when
                // facing left and the next column right when facing right.
                if (this.stateTimer >= 5) {
                    this.active = false;
                    int offset = 0;
                    if (this.dir == 1) {
                        offset = 1;
                    }
                    // Tile map index is row * 64 * 3 + column * 3 + layer slot, i.e. 64 columns
                    // per row with 3 layer bytes per cell; an empty cell receives tile 88,
                    // otherwise a coin is awarded.
                    if (GameCanvas.tileMap[this.tileY * 64 * 3 + (this.tileX + (offset * this.dir)) * 3 + GameCanvas.layer] == 0) {
                        GameCanvas.tileMap[this.tileY * 64 * 3 + (this.tileX + (offset * this.dir)) * 3 + GameCanvas.layer] = 88;
                        break;
                    } else {
                        GameCanvas.coins++;
                        GameCanvas.playSound(5);
                    }
                }
                break;
            case 5:
                // Turning takes a single tick: flip direction, nudge 4 px the new way and start
                // walking.
                if (this.dir == 1) {
                    this.dir = -1;
                } else {
                    this.dir = 1;
                }
                this.stateTimer = 0;
                this.state = 3;        // WALK
                this.posX += this.dir << 2;
                break;
            case 6:
                // With windup 10, ticks 11 to 18 each move 4 px down (32 px, two tiles), and tick
                // 19 settles on layer 2 in idle.
                if (this.stateTimer > this.windup) {
                    if (this.stateTimer < this.windup + 9) {
                        this.attacking = false;
                        this.posY += 4;
                        break;
                    } else if (this.stateTimer == this.windup + 8) {
                        this.posY++;
                    } else if (this.stateTimer == this.windup + 9) {
                        this.state = 1;
                        this.stateTimer = 0;
                        this.layer = 2;
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                break;
            case 7:
                // Mirror of the drop: 32 px upward over eight ticks, then layer 1.
                if (this.stateTimer > this.windup) {
                    if (this.stateTimer < this.windup + 9) {
                        this.attacking = false;
                        this.posY -= 4;
                        break;
                    } else if (this.stateTimer == this.windup + 8) {
                        this.posY--;
                    } else if (this.stateTimer == this.windup + 9) {
                        this.state = 1;
                        this.stateTimer = 0;
                        this.layer = 1;
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                break;
            case 8:
                // back away from the player within the patrol range
                boolean noAtk = false;
                // Each tick spends one of the 8 retreat ticks moving 2 px against the facing
                // direction, 16 px in total; leaving the patrol bounds ends the retreat at once
                // and skips the follow-up attack.
                this.retreatCount--;
                if (this.rangePos < 0 || this.rangePos > this.range) {
                    this.retreatCount = 0;
                    noAtk = true;
                } else {
                    this.posX -= this.dir << 1;
                    this.rangePos -= this.dir;
                }
                // On finishing, return to alert and strike immediately, except type 2, which only
                // throws from the alert cycle.
                if (this.retreatCount == 0) {
                    this.state = 2;
                    if (!this.attacking && !noAtk) {
                        if (type != 2) {
                            triggerAttack();
                        }
                    }
                }
                break;
            case 9:
                // Tick 2 launches the shot at the hero's current column (three columns right gives
                // shotDistance 48); render advances the flight, and at tick 5 the enemy goes idle
                // while the shot keeps flying.
                if (this.stateTimer == 2) {
                   this.shotStep = 1;
                   this.shotDistance = (GameCanvas.heroCol - this.tileX) * 16;
                   this.shotY = -8;
                }
                if (this.stateTimer == 5) {
                    this.state = 1;
                }
                break;
        }
    }

    /**
     * Type 2 starts a throw only when no shot is in flight; other types begin a melee attack that
     * remembers the current facing, and type 1 also re-arms all five triggered flags.
     */
    private void triggerAttack() {
        if (type == 2) {
            if (!this.throwing) {
                this.throwing = true;
                this.shotLanded = false;
                this.stateTimer = 0;
                this.state = 9;
            }
        } else {
           GameCanvas.playSound(6);
           this.attacking = true;
           this.attackPhase = 1;
           this.lastDir = this.dir;
           if (type == 1) {
               for (int i = 0; i < this.triggered.length; i++) {
                   this.triggered[i] = true;
               }
           }
        }
    }

    /**
     * Hits are ignored while changing layers; death fires only on the hit that brings hits to
     * exactly zero, awarding a kill and 50 points, and a surviving walker turns around.
     */
    public void takeHit() {
        if (this.state == 6) return;
        if (this.state == 7) return;
        this.hits--;
        this.blinkTimer = 3;
        if (this.hits == 0) {
            GameCanvas.kills++;
            this.state = 4;
            this.stateTimer = 0;
            GameCanvas.totalScore += 50;
            return;
        }
        if (this.state == 3) {
            this.state = 5;
        }
    }

    /**
     * x and y are camera offsets added to world pixels; every drawImage uses anchor 36, which is
     * Graphics.BOTTOM | Graphics.LEFT.
     */
    public final void render(int x, int y) {
        if (!this.active) {
            return;
        }
        // Refreshed before update so detectPlayer and the dying tile drop use the current cell.
        this.tileX = (this.posX / 16);
        this.tileY = (this.posY / 16);
        byte bodyFrame = 0;
        byte headFrame = 0;
        int fcOff = 0;
        int moveOff = 0;
        // fcOff lowers the head by type (0, 2 or 4 px); type 2 also shifts its body 2 px toward
        // its facing.
        if (this.type == 1) {
            fcOff = 2;
        }
        if (this.type == 2) {
            fcOff = 4;
            if (this.dir == -1) {
                moveOff = -2;
            } else {
                moveOff = 2;
            }
        }
        // On screen means screen x in -32..207 and y in 1..239; an in-flight throw keeps updating
        // off screen so the shot can finish.
        if ((x + this.posX >= -32 && x + this.posX < 208 && y + this.posY < 240 && y + this.posY > 0) || this.throwing) {
            update();
            // Frame numbers are left-facing indices into frames: idle uses body 4 and head 1,
            // alert uses head 2 except for type 2, and walking cycles body 4, 5, 4, 6.
            switch (this.state) {
                case 1:
                    bodyFrame = (byte) (this.frameBase[this.frameIndex] + 4);
                    headFrame = (byte) (this.frameBase[this.frameIndex] + 1);
                    break;
                case 2:
                    if (type == 2) {
                        bodyFrame = (byte) (this.frameBase[this.frameIndex] + 4);
                        headFrame = (byte) (this.frameBase[this.frameIndex] + 1);
                    } else {
                        bodyFrame = (byte) (this.frameBase[this.frameIndex] + 4);
                        headFrame = (byte) (this.frameBase[this.frameIndex] + 2);
                    }
                    break;
                case 3:
                case 8:
                    bodyFrame = (byte) (this.frameBase[this.frameIndex] + this.walkFrames[this.stateTimer % 4]);
                    headFrame = (byte) (this.frameBase[this.frameIndex] + 1);
                    break;
                case 5:
                    headFrame = (byte) (this.frameBase[this.frameIndex] + 7);
                    break;
                case 4:
                    break;
                case 6:
                case 7:
                    // A fixed 10-tick threshold, independent of windup, switches layer-change
                    // drawing from standing to walking legs.
                    if (this.stateTimer > 10) {
                        bodyFrame = (byte) (this.frameBase[this.frameIndex] + this.walkFrames[this.stateTimer % 4]);
                        headFrame = (byte) (this.frameBase[this.frameIndex] + 1);
                    } else {
                        bodyFrame = (byte) (this.frameBase[this.frameIndex] + 4);
                        headFrame = (byte) (this.frameBase[this.frameIndex] + 1);
                    }
                    break;
                case 9:
                    headFrame = (byte) (this.throwFrames[this.stateTimer % 5] + 1);
                    break;
            }
            switch (this.state) {
                case 4:
                    // The dying sprite is drawn only on even ticks, so it flickers; every type
                    // except 0 sits 2 px higher.
                    if (this.stateTimer % 2 == 0) {
                        int moveY = -2;
                        if (this.type == 0) {
                            moveY = 0;
                        }
                        if (this.dir == -1) {
                            GameCanvas.graphics.drawImage(this.frames[this.frameBase[this.frameIndex]], x + this.posX + 12, y + this.posY + 6 + moveY, 36);
                            break;
                        } else if (this.dir == 1) {
                            GameCanvas.graphics.drawImage(this.frames[this.frameBase[this.frameIndex] + this.frameOffset], x + this.posX - 20, y + this.posY + 6 + moveY, 36);
                            break;
                        }
                    }
                    break;
                case 9:
                    if (this.dir == -1) {
                        GameCanvas.graphics.drawImage(this.frames[headFrame], x + this.posX - 4, y + this.posY + fcOff, 36);
                    } else {
                        GameCanvas.graphics.drawImage(this.frames[headFrame + frameOffset], x + this.posX + 4, y + this.posY + fcOff, 36);
                    }
                    break;
                default:
                    if (this.state != 5) {
                        // While blinkTimer is positive the enemy is drawn only on even ticks and
                        // each draw uses one unit, so a hit gives three flickering draws before
                        // steady drawing resumes.
                        if (this.stateTimer % 2 == 0 || this.blinkTimer == 0) {
                            if (this.blinkTimer > 0) {
                                this.blinkTimer--;
                            }
                            if (this.dir == -1) {
                                GameCanvas.graphics.drawImage(this.frames[bodyFrame], x + this.posX + moveOff, y + this.posY + 1, 36);
                                GameCanvas.graphics.drawImage(this.frames[headFrame], x + this.posX - 1, (y + this.posY + fcOff + this.yOffsets[this.frameIndex]) + 1, 36);
                                // The weapon sprite is shown only while attacking in phase 1 or 2,
                                // placed just past the enemy's front edge.
                                if (this.attackPhase > 0 && this.attackPhase < 3 && this.attacking) {
                                    GameCanvas.graphics.drawImage(GameCanvas.objectImages[10], x + this.posX - 4, (y + this.posY + this.yOffsets[this.frameIndex]) + (-10) + 1, 36);
                                }
                            } else if (this.dir == 1) {
                                GameCanvas.graphics.drawImage(this.frames[bodyFrame + this.frameOffset], x + this.posX + moveOff, y + this.posY + 1, 36);
                                GameCanvas.graphics.drawImage(this.frames[headFrame + this.frameOffset], x + this.posX + 1, (y + this.posY + fcOff + this.yOffsets[this.frameIndex]) + 1, 36);
                                if (this.attackPhase > 0 && this.attackPhase < 3 && this.attacking) {
                                    GameCanvas.graphics.drawImage(GameCanvas.objectImages[10], x + this.posX + 27, (y + this.posY + this.yOffsets[this.frameIndex]) + (-10) + 1, 36);
                                }
                            }
                            break;
                        }
                    } else if (this.stateTimer % 2 == 0 || this.blinkTimer == 0) {
                        if (this.blinkTimer > 0) {
                            this.blinkTimer--;
                        }
                        if (this.dir == -1) {
                            GameCanvas.graphics.drawImage(this.frames[headFrame], x + this.posX, y + this.posY + fcOff + 1, 36);
                            break;
                        } else if (this.dir == 1) {
                            GameCanvas.graphics.drawImage(this.frames[headFrame + this.frameOffset], x + this.posX, y + this.posY + fcOff + 1, 36);
                            break;
                        }
                    }
                    break;
            }
            // projectile thrown toward the player's column
            if (this.shotStep > 0 && this.throwing) {
                // Landing set stateTimer to -1, so impact frames 11, 12 and 13 play on ticks 0 to
                // 2 and the shot is cleared on tick 2.
                if (this.shotLanded) {
                    GameCanvas.graphics.drawImage(this.frames[11 + this.stateTimer % 3], x + this.posX + this.shotDistance, y + this.posY + this.shotY, 36);
                    if (this.stateTimer == 2) {
                        this.throwing = false;
                        this.shotLanded = false;
                        this.shotStep = -1;
                    }
                } else {
                    // The horizontal offset grows 4 px per step toward shotDistance in either
                    // direction and stops at it; for 48 it arrives at step 12.
                    int nx = 0;
                    if (this.shotDistance > 0) {
                        if (this.shotDistance > this.shotStep * 4) {
                            nx = this.shotStep * 4;
                        } else {
                            nx = this.shotDistance;
                        }
                    } else if (this.shotDistance < this.shotStep * (-4)) {
                        nx = this.shotStep * (-4);
                    } else {
                        nx = this.shotDistance;
                    }
                    this.shotX = nx;
                    // Vertical arc: before the midpoint (half of shotDistance) the shot rises 4 px
                    // per step, easing to 2 px within 8 px of it, and past the midpoint it falls 4
                    // px per step; for shotDistance 48, shotY goes -12, -16, -20, -22, -24, -26,
                    // then -22.
                    if (Math.abs(this.shotDistance / 2) >= this.shotStep * 4) {
                        if (Math.abs(this.shotDistance / 2) - 1 - (this.shotStep * 4) < 8) {
                            this.shotY -= 2;
                        } else {
                            this.shotY -= 4;
                        }
                    }
                    else if (Math.abs(this.shotDistance / 2) - 1 - (this.shotStep * 4) > 16) {
                        this.shotY += 2;
                    }
                    else {
                        this.shotY += 4;
                    }
                    // Step 1 is not drawn; the shot first appears at step 2.
                    if (this.shotStep != 1) {
                        GameCanvas.graphics.drawImage(this.frames[10], x + this.posX + nx, y + this.posY + this.shotY, 36);
                    }
                    // Landing needs the step count near the midpoint (for shotDistance 48, 23 <
                    // step * 5 means step 5 onward) and the shot's world y more than 8 px below
                    // the top of the hero's row.
                    if (Math.abs(this.shotDistance / 2) - 1 < this.shotStep * 5) {
                        if (this.shotY + this.posY > GameCanvas.heroRow * 16 + 8) {
                            this.shotLanded = true;
                            this.stateTimer = -1;
                        }
                    }
                }
                this.shotStep++;
            }
            if (this.hits > 0) {
                // health bar above the enemy
                int dx = 0;
                // The bar is 9 px wide with a filled part of hits * 9 / maxHits, e.g. 2 of 3 hits
                // gives 6 px of the full colour and 3 px of the second colour; black lines frame
                // the middle row above and below.
                int width = (this.hits * 9) / this.maxHits;
                // Facing left moves the bar 7 px right, or 4 px left for type 2.
                if (this.dir == -1 && type != 2) {
                    dx = 7;
                }
                if (this.dir == -1 && type == 2) {
                    dx = -4;
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawLine(x + this.posX + 5 + dx, (y + this.posY + this.yOffsets[this.frameIndex]) + (-29), x + this.posX + 5 + dx + 9, (y + this.posY + this.yOffsets[this.frameIndex]) + (-29));
                GameCanvas.graphics.drawLine(x + this.posX + 5 + dx, (y + this.posY + this.yOffsets[this.frameIndex]) + (-31), x + this.posX + 5 + dx + 9, (y + this.posY + this.yOffsets[this.frameIndex]) + (-31));
                GameCanvas.graphics.setColor(3776468);
                if (this.maxHits == this.hits) {
                    GameCanvas.graphics.drawLine(x + this.posX + 5 + dx, (y + this.posY + this.yOffsets[this.frameIndex]) + (-30), x + this.posX + 5 + dx + 9, (y + this.posY + this.yOffsets[this.frameIndex]) + (-30));
                } else {
                    GameCanvas.graphics.drawLine(x + this.posX + 5 + dx, (y + this.posY + this.yOffsets[this.frameIndex]) + (-30), x + this.posX + 5 + dx + width, (y + this.posY + this.yOffsets[this.frameIndex]) + (-30));
                    GameCanvas.graphics.setColor(5505281);
                    GameCanvas.graphics.drawLine(x + this.posX + 5 + dx + width, (y + this.posY + this.yOffsets[this.frameIndex]) + (-30), x + this.posX + 5 + dx + 9, (y + this.posY + this.yOffsets[this.frameIndex]) + (-30));
                }
            }

        } else if (Math.abs(GameCanvas.heroRow - this.tileY) < 5 && Math.abs(GameCanvas.heroCol - this.tileX) < 5) {
           // Off screen but within 5 tiles of the hero, the enemy keeps updating without being
           // drawn.
           update();
        }
    }

    /**
     * Ticks left in a retreat; state 2 only starts a new retreat when this is 0.
     */
    byte retreatCount = 0;

    /**
     * Sweeps columns 1..scanLength-1 ahead in dir over scanRows rows, reading tiles from the
     * enemy's row upward, and returns true once the hero's cell is matched; the hero test accepts
     * the row j above or below, since it checks both tileY - j and tileY + j.
     */
    private final boolean detectPlayer(byte dir) {
        boolean foundPlayer = false;
        byte xi = 1;
        for (byte j = 0; j < this.scanRows; j = (byte) (j + 1)) {
            for (int x = xi; x < this.scanLength && j < this.scanRows; x++) {
                // Same index layout as the dying drop, read on the current game layer.
                byte tile = GameCanvas.tileMap[((this.tileY - j) * 3 * 64) + ((this.tileX + (dir * x)) * 3) + GameCanvas.layer];
                // Tile 125 or 94 abandons the rest of the row: x resets so the scan resumes at
                // column 1 of the next row, this pass tests the enemy's own column with the new
                // row, and the extra row step can end the sweep early.
                if (tile == 125 || tile == 94) {
                    x = 0;
                    j = (byte) (j + 1);
                }
                if (this.tileY - j == GameCanvas.heroRow || this.tileY + j == GameCanvas.heroRow) {
                    if (this.tileX + (x * dir) == GameCanvas.heroCol) {
                        foundPlayer = true;
                    }
                }
                // When the hero is on the other layer and was seen during the alert state, an
                // enemy that can change layers drops from layer 1 to a hero below or climbs from
                // layer 2 to a hero above, returning false so update does not treat it as a plain
                // sighting.
                if (GameCanvas.layer != this.layer) {
                    if (foundPlayer && this.changesLayer && this.state == 2) {
                        if (this.layer == 1 && this.tileY + j == GameCanvas.heroRow) {
                            if (GameCanvas.layer != this.layer) {
                                this.stateTimer = 0;
                                this.state = 6;
                                return false;
                            }
                        }
                        if (this.layer == 2 && this.tileY - j == GameCanvas.heroRow) {
                            if (GameCanvas.layer != this.layer) {
                                this.stateTimer = 0;
                                this.state = 7;
                                return false;
                            }
                        }
                    }
                }
            }
            xi = 1;
        }
        return foundPlayer;
    }
}
