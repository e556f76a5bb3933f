/*
 * Updates one sprite of the bank per onUpdate call: type ids below 20 run enemy AI through
 * updateNpc, while some higher ids are freed by timer or on leaving the view, and then move runs.
 * Each sprite keeps five shorts in its property array: hit points, a timer, a vertical step, a
 * cached feet line and a second counter. The AI reads the player sprite and map through MainCanvas
 * statics, picks animation variants with initSprite and applies its own vertical step. Four probes
 * around the feet line feed the wall checks that reverse, snap or push sprites out of solid tiles.
 */
import app.sprite.SpriteBank;
import java.util.Random;

public class NpcBehavior extends SpriteBank
{
  /**
   * Shared by all sprites in the bank; nextInt() % n keeps the sign of the raw value, so results
   * are wrapped in Math.abs or used as -1, 0 or 1.
   */
  private Random random;
  /**
   * One idle clock for the whole bank, not per sprite; every idle NPC update advances it, so with
   * several idle NPCs the 40-tick choices come round faster.
   */
  private int tickCounter = 0;

  public NpcBehavior(boolean cyclic)
  {
    super(cyclic);
    this.random = new Random();
  }

  /**
   * Slot 0 holds hit points; negative amounts deal damage, as updateNpc does with -10.
   */
  public void addHp(int i, short amount)
  {
    this.getProperties(i)[0] += amount;
  }

  public short getHp(int i)
  {
    return getProperties(i)[0];
  }

  /**
   * Slot 1 is a general timer: true counts it up by one, false resets it to zero. updateNpc treats
   * zero as the idle phase and any other value as the engaged phase.
   */
  public void advanceTimer(int i, boolean flag)
  {
    if(flag)
    {
        this.getProperties(i)[1]++;
    }
    else
    {
        this.getProperties(i)[1] = 0;
    }
  }

  public short getTimer(int i)
  {
    return getProperties(i)[1];
  }

  /**
   * Slot 2 is the vertical step in pixels that updateNpc adds to y; the values set are -1, 0 and
   * 1.
   */
  public void setVelocity(int i, short vel)
  {
    this.getProperties(i)[2] = vel;
  }

  public short getVelocity(int i)
  {
    return this.getProperties(i)[2];
  }

  /**
   * Slot 3 caches the feet line, the bottom of the body box (y + bodyY + bodyHeight); getY2 reads
   * it back and all four probes test against it.
   */
  public void setFeetY(int i, short y)
  {
    this.getProperties(i)[3] = y;
  }

  public short getY2(int i)
  {
    return this.getProperties(i)[3];
  }

  /**
   * Slot 4 counts updates spent in variant 10 at zero hit points before the sprite is freed.
   */
  public void advanceCounter(int i, boolean flag)
  {
    if(flag)
    {
        this.getProperties(i)[4]++;
    }
    else
    {
        this.getProperties(i)[4] = 0;
    }
  }

  public short getCounter(int i)
  {
    return this.getProperties(i)[4];
  }

  public void shiftX(int i, short dx)
  {
    this.setPosition(i, this.getX(i) + dx, this.getY(i));
  }

  public void setFacing(int i, boolean f)
  {
    // Type 5 sprites are drawn facing the other way
    if(getSpriteTypeId(i) == 5)
    {
        setFlipped(i, !f);
    } else
    {
        setFlipped(i, f);
    }
  }

  /**
   * Refreshes the cached feet line of each occupied slot, e.g. y 100, bodyY 10 and bodyHeight 20
   * give 130.
   */
  public void recalcFeetY()
  {
    for(int i = 0; i < this.getCapacity(); i++)
    {
        if(this.isFree(i))
        {
            continue;
        }
        this.setFeetY(i, (short)(this.getY(i) + this.getBodyY(i) + this.getBodyHeight(i)));
    }
  }

  public void onUpdate(int i)
  {
    // Ids below 20 get the AI and then GameUtil's action update; id 20 matches no branch and only
    // moves.
    if(this.getSpriteTypeId(i) < 20)
    {
        this.updateNpc(i);
        GameUtil.updateNpcAction(this, i, true);
    } else
    if(this.getSpriteTypeId(i) == 35 && !this.isFree(i))
    {
        this.advanceTimer(i, true);
        // Type 35 lives until it is back on frame 0 after more than 4 timer ticks, or ends at once
        // when the player leaves variant 8.
        if(this.getFrameIndex(i) == 0 && this.getTimer(i) > 4 || MainCanvas.player.getVariant(0) != 8)
        {
            this.setFree(i, true);
        }
    } else
    if(this.getSpriteTypeId(i) > 20)
    {
        // Other ids above 20 count only once something has made the timer nonzero, and are freed
        // when it passes 4.
        if(this.getTimer(i) != 0)
        {
            this.advanceTimer(i, true);
        }
        if(this.getTimer(i) > 4)
        {
            this.setFree(i, true);
            this.advanceTimer(i, false);
        }
        // Freed once the right edge of its body box maps to a negative x relative to the map view.
        if(MainCanvas.map.relativeX(this.getX(i) + this.getBodyX(i) + this.getBodyWidth(i)) < 0)
        {
            this.setFree(i, true);
        }
    }
    // move runs for every index after the type rules, whether or not the sprite was just freed.
    this.move(i);
  }

  /**
   * Probes test the left or right body edge at the feet line (down) or 5 pixels above it (up), so
   * they are only right while slot 3 is current.
   */
  public boolean blockedUpLeft(int i)
  {
    return this.isWall(this.getX(i) + this.getBodyX(i), this.getY2(i) - 5, i);
  }

  public boolean blockedDownLeft(int i)
  {
    return this.isWall(this.getX(i) + this.getBodyX(i), this.getY2(i) , i);
  }

  public boolean blockedUpRight(int i)
  {
    return this.isWall(this.getX(i) + this.getBodyX(i) + this.getBodyWidth(i), this.getY2(i) - 5, i);
  }

  public boolean blockedDownRight(int i)
  {
    return this.isWall(this.getX(i) + this.getBodyX(i) + this.getBodyWidth(i), this.getY2(i) , i);
  }

  /**
   * Tile value 1 counts as wall; if the map lookup throws, diagnostics are printed and the point
   * counts as open.
   */
  private boolean isWall(int x, int y, int i)
  {
    try
    {
      return MainCanvas.map.tileAt(x, y) == 1;
    }
    catch(Exception e)
    {
      MainCanvas.message += ",NPCWith:";
      System.out.println("NpcisWith:" + e.toString());
      System.out.println("mapx:" + MainCanvas.map.relativeX(x) + "mpay:" + MainCanvas.map.relativeY(y));
      System.out.println("act:" + this.getVariant(i));
      System.out.println("NPCID:" + this.getSpriteTypeId(i) + ",hp:" + this.getHp(i));
      System.out.println("Mapx:" + MainCanvas.map.getPixelX() + ",MapY:" + MainCanvas.map.getPixelY());
      System.out.println("x:" + (this.getX(i) + this.getBodyX(i)) + ",y:" + (this.getY(i) + this.getBodyY(i)));
      System.out.println("------------");
    }
    return false;
  }

  private void updateNpc(int i)
  {
    try
    {
      // Type 7 skips all AI: it keeps its feet line fresh, stays in variant 1 and is freed once it
      // has scrolled off the left.
      if(this.getSpriteTypeId(i) == 7) {
          this.setFeetY(i, (short)(this.getY(i) + this.getBodyY(i) + this.getBodyHeight(i)));

          if(this.getVariant(i) != 1)
          {
              this.initSprite(i, 1, 0);
          }
          if(MainCanvas.map.relativeX(this.getX(i) + this.getBodyX(i) + this.getBodyWidth(i)) < 0)
          {
              this.setFree(i, true);
          }
          return;
      }
      if(this.isFree(i))
      {
          return;
      }
        // At zero hit points variant 6 is chained into variant 10, and variant 10 counts slot 4
        // past 20 before freeing the sprite; any other variant falls through to the normal AI.
        if(this.getHp(i) <= 0)
        {
          if(this.getVariant(i) == 6)
          {
              this.setChainLoop(i, (byte)10);
              return;
          }
          if(this.getVariant(i) == 10)
          {
              this.advanceCounter(i, true);
              if(this.getCounter(i) > 20)
              {
                  this.advanceCounter(i, false);
                  this.setFree(i, true);
                  GameUtil.unusedCounter += 200;
                  MainCanvas.player.progress += 30;
                  // Each defeat adds 30 to player progress, capped at 318: from 300 it reaches 330
                  // and is clamped to 318.
                  if(MainCanvas.player.progress > 318)
                  {
                      MainCanvas.player.progress = 318;
                  }
              }
              return;
          }
        }
        // Variant 4 freezes the NPC: no AI and no vertical step this update.
        if(this.getVariant(i) == 4)
        {
          return;
        }
        // While the player is in variant 8, NPCs only resolve wall contact.
        if(MainCanvas.player.getVariant(0) == 8)
        {
          this.bounceOffWalls(i);
          return;
        }
        // Variant 7 follows the player's variant: outside 6 and 7 the NPC returns to variant 0,
        // and under 7 it takes 10 damage and goes to variant 6. Both restore y from the feet line,
        // the inverse of the feet formula: feet 130, bodyY 10 and bodyHeight 20 put y back at 100.
        if(this.getVariant(i) == 7)
        {
            GameUtil.setHitBar(this.getSpriteTypeId(i), this.getHp(i));
            if(MainCanvas.player.getVariant(0) != 6 && MainCanvas.player.getVariant(0) != 7)
            {
                setPosition(i, getX(i), getY2(i) - getBodyHeight(i) - getBodyY(i));
                this.initSprite(i, 0, 0);
            }
            if(MainCanvas.player.getVariant(0) == 7)
            {
                  setPosition(i, getX(i), getY2(i) - getBodyHeight(i) - getBodyY(i));
                  this.addHp(i, (short)-10);
                  this.initSprite(i, 6, 0);
                  GameUtil.setHitBar(this.getSpriteTypeId(i), this.getHp(i));
            }
            return;
        }
        // Idle phase: facing changes only when the body boxes do not overlap horizontally, so it
        // holds while they overlap.
        if(this.getTimer(i) == 0 && !this.isChained(i))
        {
            if(this.getX(i) + this.getBodyX(i) + this.getBodyWidth(i) < MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0))
            {
              this.setFacing(i, false);
            }
            if(this.getX(i) + this.getBodyX(i) > MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) + MainCanvas.player.getBodyWidth(0))
            {
              this.setFacing(i, true);
            }
            // Engaging needs a hit-test match and the boxes within 40 pixels horizontally. The
            // timer advances twice to 2, sending later updates into the engaged branch; within 25
            // pixels of the player's x the NPC takes variant 1, otherwise variant 2.
            if(GameUtil.isHitting(MainCanvas.player, 0, this, i) && this.getX(i) + this.getBodyX(i) + this.getBodyWidth(i) > MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) - 40 && this.getX(i) + this.getBodyX(i) < MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) + MainCanvas.player.getBodyWidth(0) + 40)
            {
                this.advanceTimer(i, true);
                if(Math.abs(MainCanvas.player.getX(0) - this.getX(i)) < 25)
                {
                    if(this.getVariant(i) != 1)
                    {
                        this.initSprite(i, 1, 0);
                    }
                } else
                if(this.getVariant(i) != 2)
                {
                    this.initSprite(i, 2, 0);
                }
                this.advanceTimer(i, true);
            } else
            {
                // Reset after passing 40, so the choice below fires when the clock reads 0 or 40.
                if(this.tickCounter > 40)
                {
                    this.tickCounter = 0;
                }
                if(this.tickCounter % 40 == 0)
                {
                    // Math.abs of a remainder by 3 is 0, 1 or 2, picking variant 0, 5 or 9; the
                    // default case is never reached.
                    switch(Math.abs(random.nextInt() % 3))
                    {
                    default:
                        break;

                    case 0:
                        if(this.getVariant(i) != 0)
                        {
                            this.initSprite(i, 0, 0);
                        }
                        break;

                    case 1:
                        if(this.getVariant(i) != 5)
                        {
                          this.initSprite(i, 5, 0);
                        }
                        break;

                    case 2:
                        if(this.getVariant(i) != 9)
                        {
                            this.initSprite(i, 9, 0);
                        }
                        break;
                    }
                    // More than 70 pixels from the player forces variant 0 whatever was picked.
                    if(Math.abs((MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0)) - (this.getBodyX(i) + this.getX(i))) > 70 && this.getVariant(i) != 0)
                    {
                      this.initSprite(i, 0, 0);
                    }
                    // Steps one pixel toward the player's positions[0] line, only when the probes
                    // on that side are clear and the NPC is not in variant 5.
                    if(this.getY2(i) < MainCanvas.player.positions[0] && !this.blockedDownLeft(i) && !this.blockedDownRight(i) && this.getVariant(i) != 5)
                    {
                      this.setVelocity(i, (short)1);
                    }
                    if(this.getY2(i) > MainCanvas.player.positions[0] && !this.blockedUpLeft(i) && !this.blockedUpRight(i) && this.getVariant(i) != 5)
                    {
                      this.setVelocity(i, (short)-1);
                    }
                }
                this.tickCounter++;
            }
        } else
        if(!this.isChained(i))
        {
            // Engaged phase: the timer runs to 121 and resets to 0, sending the NPC back to idle
            // next update; the reset value 0 also passes the 40-tick check below.
            this.advanceTimer(i, true);
            if(this.getTimer(i) > 120)
            {
              this.advanceTimer(i, false);
            }
            if(Math.abs((MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0)) - (this.getBodyX(i) + this.getX(i))) > 70 && this.getVariant(i) != 0)
            {
              this.initSprite(i, 0, 0);
            }
            // Every 40 timer ticks a new random variant is picked and the NPC turns toward the
            // player by comparing left body edges.
            if(this.getTimer(i) % 40 == 0)
            {
                switch(Math.abs(random.nextInt() % 3))
                {
                default:
                    break;

                case 0:
                    if(this.getVariant(i) != 0)
                    {
                        this.initSprite(i, 0, 0);
                    }
                    break;

                case 1:
                    if(this.getVariant(i) != 5)
                    {
                        this.initSprite(i, 5, 0);
                    }
                    break;

                case 2:
                    if(this.getVariant(i) != 9)
                    {
                        this.initSprite(i, 9, 0);
                    }
                    break;
                }
                if(MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) > this.getX(i) + this.getBodyX(i))
                {
                  this.setFacing(i, false);
                }
                if(MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) < this.getX(i) + this.getBodyX(i))
                {
                  this.setFacing(i, true);
                }
            }
            // Every 10 ticks, outside variants 2 and 5, the step is re-rolled from nextInt() % 2,
            // which gives -1, 0 or 1.
            if(this.getVariant(i) != 2 && this.getVariant(i) != 5 && this.getTimer(i) % 10 == 0)
            {
                this.setVelocity(i, (short)(this.random.nextInt() % 2));
            }
        }
            // Both phases end here: a variant-0 NPC blocked on the side toward the player switches
            // to variant 9, and a vertical step running into blocked probes on its way to the
            // player's line is reversed.
            if(!this.isChained(i) && this.getVariant(i) != 5)
            {
                if(this.getX(i) > MainCanvas.player.getX(0) && this.getVariant(i) == 0 && (this.blockedUpLeft(i) || this.blockedDownLeft(i)))
                {
                  this.initSprite(i, 9, 0);
                }
                if(this.getX(i) < MainCanvas.player.getX(0) && this.getVariant(i) == 0 && (this.blockedUpRight(i) || this.blockedDownRight(i)))
                {
                  this.initSprite(i, 9, 0);
                }
                if(this.getY2(i) > MainCanvas.player.positions[0] && this.getVelocity(i) < 0 && this.getVariant(i) != 5 && (this.blockedUpLeft(i) || this.blockedUpRight(i)))
                {
                  this.setVelocity(i, (short)1);
                }
                if(this.getY2(i) < MainCanvas.player.positions[0] && this.getVelocity(i) > 0 && this.getVariant(i) != 5 && (this.blockedDownLeft(i) || this.blockedDownRight(i)))
                {
                  this.setVelocity(i, (short)-1);
                }
            }
            // Chained or variant-5 NPCs never take a vertical step.
            if(this.isChained(i) || this.getVariant(i) == 5)
            {
              this.setVelocity(i, (short)0);
            }
            this.setPosition(i, this.getX(i), this.getY(i) + this.getVelocity(i));
            // In variants 6, 7 and 2 the feet line keeps its old value while y moves; variant 7
            // relies on it to restore y.
            if(this.getVariant(i) != 6 && this.getVariant(i) != 7 && this.getVariant(i) != 2)
            {
              this.setFeetY(i, (short)(this.getY(i) + this.getBodyY(i) + this.getBodyHeight(i)));
            }
            // Types 1 and 5 in variant 2 snap out of walls on 16-pixel tile edges instead of
            // bouncing: a right edge at 37 lies in tile 2 and is set to 2*16-2 = 30, a left edge
            // at 35 is set to (2+1)*16+2 = 50.
            if((this.getSpriteTypeId(i) == 1 || this.getSpriteTypeId(i) == 5) && this.getVariant(i) == 2) {
              if(this.blockedUpRight(i) && this.blockedDownRight(i))
              {
                this.setPosition(i, MainCanvas.map.pixelToTileIndex(this.getX(i) + this.getBodyX(i) + this.getBodyWidth(i)) * 16 - 2 - this.getBodyX(i) - this.getBodyWidth(i), this.getY(i));
              }
              if(this.blockedUpLeft(i) && this.blockedDownLeft(i))
              {
                this.setPosition(i, (MainCanvas.map.pixelToTileIndex(this.getX(i) + this.getBodyX(i)) + 1) * 16 + 2 - this.getBodyX(i), this.getY(i));
              }

            } else
            {
              this.bounceOffWalls(i);
            }
     } catch(Exception e)
     {
        MainCanvas.message += "NpcMove";
        System.out.println("npcMove:ID" + this.getSpriteTypeId(i) + ".bug:" + e.toString());
     }
  }

  /**
   * Undoes movement into walls using probe patterns: one upper probe alone or both upper probes
   * count as a wall above, mirrored for below and for the sides.
   */
  private void bounceOffWalls(int i)
  {
      if(this.getVelocity(i) < 0 && (this.blockedUpLeft(i) && !this.blockedUpRight(i) && !this.blockedDownLeft(i) && !this.blockedDownRight(i) || !this.blockedUpLeft(i) && this.blockedUpRight(i) && !this.blockedDownLeft(i) && !this.blockedDownRight(i) || this.blockedUpLeft(i) && this.blockedUpRight(i)))
      {
          this.setVelocity(i, (short)1);
          this.setPosition(i, this.getX(i), this.getY(i) + 2);
          this.setFeetY(i, (short)(this.getY2(i) + 2));
      }
      if(this.getVelocity(i) > 0 && (this.blockedDownLeft(i) && !this.blockedDownRight(i) && !this.blockedUpLeft(i) && !this.blockedUpRight(i) || this.blockedDownRight(i) && !this.blockedDownLeft(i) && !this.blockedUpLeft(i) && !this.blockedUpRight(i) || this.blockedDownLeft(i) && this.blockedDownRight(i)))
      {
          this.setVelocity(i, (short)-1);
          this.setPosition(i, this.getX(i), this.getY(i) - 2);
          this.setFeetY(i, (short)(this.getY2(i) - 2));
      }
      // getVelY and getVelX are the bank's own velocities, separate from slot 2; these blocks undo
      // that step plus a 2-pixel margin, e.g. velY -3 into a ceiling moves y by +5.
      if(this.getVelY(i) < 0 && (this.blockedUpLeft(i) && !this.blockedUpRight(i) && !this.blockedDownLeft(i) && !this.blockedDownRight(i) || !this.blockedUpLeft(i) && this.blockedUpRight(i) && !this.blockedDownLeft(i) && !this.blockedDownRight(i) || this.blockedUpLeft(i) && this.blockedUpRight(i)))
      {
          this.setPosition(i, this.getX(i), this.getY(i) - this.getVelY(i) + 2);
          this.setFeetY(i, (short)((this.getY2(i) - this.getVelY(i)) + 2));
      }
      if(this.getVelY(i) > 0 && (this.blockedDownLeft(i) && !this.blockedDownRight(i) && !this.blockedUpLeft(i) && !this.blockedUpRight(i) || this.blockedDownRight(i) && !this.blockedDownLeft(i) && !this.blockedUpLeft(i) && !this.blockedUpRight(i) || this.blockedDownLeft(i) && this.blockedDownRight(i)))
      {
          this.setPosition(i, this.getX(i), this.getY(i) - this.getVelY(i) - 2);
          this.setFeetY(i, (short)((this.getY2(i) - this.getVelY(i)) - 2));
      }
      // Moving left into a wall: an unchained NPC left of the player calls setFacing(false) and
      // goes to variant 0, otherwise to variant 9; then the horizontal step is undone with 2
      // pixels to spare.
      if(this.getVelX(i) < 0 && (this.blockedUpLeft(i) && this.blockedDownLeft(i) || this.blockedUpLeft(i) && !this.blockedDownLeft(i) && !this.blockedUpRight(i) && !this.blockedDownRight(i) || this.blockedDownLeft(i) && !this.blockedUpLeft(i) && !this.blockedUpRight(i) && !this.blockedDownRight(i)))
      {
          if(!this.isChained(i))
          {
              if(this.getX(i) < MainCanvas.player.getX(0))
              {
                  this.setFacing(i, false);
                  if(this.getVariant(i) != 0)
                  {
                      this.initSprite(i, 0, 0);
                  }
              } else
              {
                  if(this.getVariant(i) != 9)
                  {
                      this.initSprite(i, 9, 0);
                  }
              }
          }
          this.setPosition(i, this.getX(i) - this.getVelX(i) + 2, this.getY(i));
      }
      // Mirror of the left case for moving right, with setFacing(true) when the NPC is right of
      // the player.
      if(this.getVelX(i) > 0 && (this.blockedDownRight(i) && this.blockedUpRight(i) || this.blockedDownRight(i) && !this.blockedUpRight(i) && !this.blockedDownLeft(i) && !this.blockedUpLeft(i) || this.blockedUpRight(i) && !this.blockedDownRight(i) && !this.blockedDownLeft(i) && !this.blockedUpLeft(i)))
      {
          if(!this.isChained(i))
          {
              if(this.getX(i) > MainCanvas.player.getX(0))
              {
                  this.setFacing(i, true);
                  if(this.getVariant(i) != 0)
                  {
                      this.initSprite(i, 0, 0);
                  }
              } else
              {
                  if(this.getVariant(i) != 9)
                  {
                      this.initSprite(i, 9, 0);
                  }
              }
          }
          this.setPosition(i, this.getX(i) - this.getVelX(i) - 2, this.getY(i));
      }
      // Keeps pushing the sprite down until it is out of the wall above; out of the wall below, one step up a frame
      for(int l = 0; l < 1; l++)
      {
          // The upper case tests the tile row of the probe 5 pixels above the feet, the lower case
          // the row of the feet line; each move shifts the feet line with y so the probes follow
          // the sprite.
          if(this.blockedUpLeft(i) && this.blockedUpRight(i) && MainCanvas.map.pixelToTile(this.getY2(i) - 5) < 10)
          {
              this.setPosition(i, this.getX(i), this.getY(i) + 8);
              this.setFeetY(i, (short)(this.getY2(i) + 8));
              l = -1;
          } else
          if(this.blockedDownLeft(i) && this.blockedDownRight(i) && MainCanvas.map.pixelToTile(this.getY2(i)) >= 10)
          {
              this.setPosition(i, this.getX(i), this.getY(i) - 8);
              this.setFeetY(i, (short)(this.getY2(i) - 8));
          }
      }
  }
}
