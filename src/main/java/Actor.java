/*
 * Models one game entity: its kind, a straight or free-direction move interpolated from an origin
 * toward a destination, its heading and facing, an animation state machine, and a bitfield of
 * flags that most methods test or change. GameScreen drives it through tick, which runs the kind's
 * input or AI behaviour, then advances animation, turning and movement, and then fires
 * move-triggered actions; paint draws it one layer at a time. Actions are numbered cells:
 * tryAction checks the actor's own masks and requirements and scans candidate actors, while
 * canInteract and applyInteraction handle each even self action and odd target action. Cooldowns
 * clear readiness bits that commands queued on GameScreen later restore through handleCommand. The
 * static scratch arrays and static results such as hitX, targetAngle and moveReady are shared by
 * every actor, so each holds a valid value only until the next call that writes it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Shared definition for this actor's type, read for speeds, radii, action masks, animations
     * and sprite indices.
     */
    public Level          kind;
    /**
     * Id given in setup; other actors refer to this one by it through targetSlot and pathIndex,
     * which are resolved with findNodeById.
     */
    public int            slot          = -1;
    /**
     * Slot of a linked actor: behaviour 5 follows it and dies with it, and spawnProjectile stores
     * the shooter here so tryAction never lets a shot target its own source.
     */
    public int            targetSlot    = -1;
    /**
     * originX..Z is where the current move started and posX..Z is its destination; drawX..Z is the
     * point between them that updateScreenPos interpolates from moveDone out of moveTotal. The
     * value -1 << 30 marks a position that was never set.
     */
    public int            originX       = -1 << 30;
    public int            originY       = -1 << 30;
    public int            originZ       = -1 << 30;
    public int            posX             = -1 << 30;
    public int            posY             = -1 << 30;
    public int            posZ             = -1 << 30;
    /**
     * screenX and screenY equal drawX and drawY unless flag bit 25 is set, in which case
     * updateScreenPos passes them through mapX and mapY; screenZ always copies drawZ.
     */
    public int            screenX       = -1 << 30;
    public int            screenY       = -1 << 30;
    public int            screenZ       = -1 << 30;
    public int            drawX       = -1 << 30;
    public int            drawY       = -1 << 30;
    public int            drawZ       = -1 << 30;
    /**
     * Slot of an actor whose drawn position followTarget uses as the destination on every tick; -1
     * means none, and setPositionXYZ resets it to -1.
     */
    public int            pathIndex       = -1;
    /**
     * Offset from the leader that linkTo records and followLeader reapplies; when flag bit 24 is
     * set, getPosition ids 4 to 7 return these two values directly as screen coordinates.
     */
    public int            offsetX;
    public int            offsetY;
    /**
     * Movement speed in distance per second, since advance moves speed * dt / 1000 per tick;
     * getSpeed uses this field only while flag bit 29 is clear.
     */
    public int            speed;
    /**
     * Distance after which moveAlong stops the move through snapToPath; Integer.MAX_VALUE, or flag
     * bit 29, removes the limit.
     */
    public int            moveLimit;
    /**
     * moveDone is the distance covered in the current move and moveTotal the length of a straight
     * move to posX..Z; moveTotal 0 switches moveAlong to free-direction stepping.
     */
    public int            moveDone;
    public int            moveTotal;
    /**
     * Angle where 411776 is a full turn, so 102944 is a quarter turn and 51472 an eighth; 1 << 31
     * means unset and setHeading ignores it.
     */
    public int            heading     = 1 << 31;
    /**
     * updateTurn rotates heading toward this value at the kind's turn rate.
     */
    public int            targetHeading     = 1 << 31;
    /**
     * lastHeading is the snapped wanted direction of the last free step that succeeded, and
     * turnDir is the side that step took (1 stepForward, 2 stepBack, 0 straight); moveAlong uses
     * them to order its next search.
     */
    public int            lastHeading     = 1 << 31;
    public byte            turnDir     = 0;
    /**
     * Direction index from 0 to 7 used by tryMoveKeys, where index i means heading 51472 * (i +
     * 1); -1 until it is first derived from heading.
     */
    public int            turnIndex     = -1;
    /**
     * Index into kind.animations; tick switches between 0 and 1 as the actor stops or moves, kill
     * uses 2, takeDamage uses 3, and -1 means no state set yet.
     */
    public byte            state             = -1;
    /**
     * frame is the facing column that setHeading picks; frameIndex is the position within
     * kind.animations[state][frame] and frameCount the length of that array.
     */
    public byte            frame;
    public byte            frameIndex;
    public byte            frameCount;
    /**
     * stateTime runs within one animation cycle of length stateDuration, where Integer.MAX_VALUE
     * freezes the animation; stateElapsed is the total time spent in the state and is read by
     * action 49.
     */
    public int            stateTime;
    public int            stateDuration;
    public int            stateElapsed;
    /**
     * Both restart at zero in setup and on revive; moveCount counts ticks and moveDistance adds
     * each tick's dtMillis.
     */
    public int            moveCount;
    public int            moveDistance;
    /**
     * Counts down by dtMillis while flag bit 31 is set; once it reaches zero or less, paint makes
     * the actor blink.
     */
    public int            ammo;
    /**
     * Counts down while flag bit 30 is set; when it reaches zero, kill runs, and kinds with trait
     * bit 1 also finish the level as failed.
     */
    public int            lifeTimer;
    public int            flags;
    /**
     * Per-cell readiness bitmasks, with every bit set (-1) at the start; a cooldown clears a
     * cell's bit and a queued command 4 or 6 sets it again.
     */
    public int            activeReady     = -1;
    public int            passiveReady     = -1;
    public short         health;
    public short         attackPower;
    public byte            phase;
    /**
     * Spawn id that flushPending creates at the actor's drawn position; 0 and -1 both mean nothing
     * is pending.
     */
    public byte            pendingAction;
    /**
     * Counters raised by addResource types 4 and 2; actions 58 and 22 require them to be above
     * zero, and actions 59 and 22 spend one.
     */
    public byte            stunCount;
    public byte            hitCount;
    /**
     * Half-width and half-height of the rectangle that action 15 tests, also used as landing
     * offsets in applyInteraction.
     */
    public int            hitRadiusX;
    public int            hitRadiusY;
    /**
     * Screen point recorded when enterWalk or enterIdle runs; paintOverlay clips to sprite bounds
     * placed there, and isBlocked compares against its y.
     */
    public int            lastScreenX;
    public int            lastScreenY;
    /**
     * 0 normal; enterWalk moves 0 or 2 to 1; enterIdle moves 0 or 3 to 2; updateIdle moves 2 to 0
     * once the move stops, and 1 to 3 once dirty is cleared; spawnChild starts children at 3.
     */
    public byte            mode         =  0;
    /**
     * Set by enterWalk and cleared by paintPart once isBlocked returns false; updateIdle keeps
     * mode 1 until it is clear.
     */
    public boolean        dirty;
    /**
     * Progress index for behaviours 3 and 4; takeDamage and applyInteraction set 100 for behaviour
     * 4, and steerToward uses -1 to stop entirely.
     */
    public byte            step;
    /**
     * Direction that steerToward keeps until the direct angle to the player differs from it by at
     * least 25736, a sixteenth of a turn.
     */
    public int            lastAngle;
    /**
     * Direction chosen by the last searchDirection; 1 << 31 makes the next search start from
     * heading.
     */
    public int            lastTarget     = 1 << 31;
    /**
     * Three-element x, y, z buffers shared by all actors; loadPairPositions fills scratchA and
     * scratchB for an interaction, and the others serve as temporaries that any later call may
     * overwrite.
     */
    public static int[]     scratchA     = new int[ 3 ];
    public static int[]     scratchB     = new int[ 3 ];
    public static int[]     scratchC     = new int[ 3 ];
    public static int[]     scratchD     = new int[ 3 ];
    public static int[]     scratchE     = new int[ 3 ];
    public static int[]     scratchF     = new int[ 3 ];
    /**
     * updateAi keeps its own position in pathFrom and the player's in pathTo during one call.
     */
    public static int[]     pathFrom   = new int[ 3 ];
    public static int[]     pathTo       = new int[ 3 ];
    public static int[]     scratchI       = new int[ 3 ];
    public static int[]     scratchJ       = new int[ 3 ];
    /**
     * tick records the drawn position before and after movement in these and compares them to
     * choose state 0 or 1.
     */
    public static int[]     lastPos              = new int[ 3 ];
    public static int[]     prevPos              = new int[ 3 ];
    /**
     * Bounds filled by computeSpriteBounds and passed on to applyClip.
     */
    public static int[]     rectBuf              = new int[ 5 ];
    /**
     * Outputs of the behaviour routines: runAction clears attackReady and runCheck clears
     * moveReady before dispatching, then act on them if a routine set them, with targetAngle and
     * moveDistanceCap passed on to setMoveTarget.
     */
    private static boolean  moveReady   = false;
    private static boolean  attackReady   = false;
    private static int      targetAngle;
    private static int      moveDistanceCap;
    // key that has to be pressed or held before player input steers the actor
    private static int      pendingMoveDir = 0;
    /**
     * Children spawned by updateAi; each reference is dropped once that child has flag bit 23 set.
     */
    public Actor            leftNeighbor;
    public Actor            rightNeighbor;
    /**
     * Aim angle and distance that canInteract stores for actions 1, 3, 5 and 7 and that
     * applyInteraction reads for the same action right afterwards.
     */
    public static int       hitX   = 0;
    public static int       hitY   = 0;

    /**
     * Binds the actor to a kind and slot, resets every field to its declared default, and then
     * loads health, flags, ammo, attack power and life time from the kind.
     */
    public final void setup( Level kind_, int actorId )
    {
        // Resetting each field first means no value from an earlier use of this object survives;
        // the kind-based assignments that follow overwrite some of these defaults.
        this.kind         = null;
        this.slot         = -1;
        this.targetSlot      = -1;
        this.originX         = -1 << 30;
        this.originY         = -1 << 30;
        this.originZ         = -1 << 30;
        this.posX               = -1 << 30;
        this.posY               = -1 << 30;
        this.posZ               = -1 << 30;
        this.screenX         = -1 << 30;
        this.screenY         = -1 << 30;
        this.screenZ         = -1 << 30;
        this.drawX         = -1 << 30;
        this.drawY         = -1 << 30;
        this.drawZ         = -1 << 30;
        this.pathIndex     = -1;
        this.offsetX           = 0;
        this.offsetY           = 0;
        this.speed             = 0;
        this.moveLimit         = 0;
        this.moveDone       = 0;
        this.moveTotal         = 0;
        this.heading       = 1 << 31;
        this.targetHeading = 1 << 31;
        this.lastHeading   = 1 << 31;
        this.turnDir       = 0;
        this.turnIndex     = -1;
        this.state           = -1;
        this.frame           = 0;
        this.frameIndex         = 0;
        this.frameCount      = 0;
        this.stateTime         = 0;
        this.stateDuration     = 0;
        this.stateElapsed      = 0;
        this.moveCount         = 0;
        this.moveDistance   = 0;
        this.ammo               = 0;
        this.lifeTimer         = 0;
        this.flags               = 0;
        this.activeReady         = -1;
        this.passiveReady        = -1;
        this.health              = 0;
        this.attackPower = 0;
        this.phase               = 0;
        this.pendingAction = 0;
        this.stunCount      = 0;
        this.hitCount         = 0;
        this.hitRadiusX     = 0;
        this.hitRadiusY     = 0;
        this.lastScreenX  = 0;
        this.lastScreenY  = 0;
        this.mode            = 0;
        this.dirty               = false;
        this.step               = 0;
        this.lastAngle        = 0;
        this.lastTarget     = 1 << 31;
        this.leftNeighbor   = null;
        this.rightNeighbor  = null;

        kind = kind_;
        attackPower = kind.attackPower;
        slot = actorId;
        flags = kind.baseFlags;
        health = kind.maxHealth;
        // typeId 0 keeps the kind's maximum health unscaled, typeId 64 goes through
        // scaleBossHealth, and every other type goes through scaleHealth.
        if ( kind_.typeId != 0 && kind_.typeId != 64 ) {
            health = ( short) GameScreen.current.scaleHealth( health );
        }
        else if ( kind_.typeId == 64 ) {
            health = ( short) GameScreen.current.scaleBossHealth( health );
        }
        ammo = kind.initialAmmo;
        lifeTimer = kind.lifeTime;
        // setState does nothing unless the kind has animation 0, in which case state stays -1.
        setState( ( byte) 0 );
    }

    /**
     * True only on the tick the key went down; isKeyHeld stays true for as long as it is pressed.
     */
    public final boolean isKeyDown( int key )
    {
        return GameScreen.current.wasNewKey( key );
    }

    public final boolean isKeyHeld( int key )
    {
        return GameScreen.current.isKeyPressed( key );
    }

    /**
     * Marks the actor dead with flag bit 23 and then picks one outcome: a walk-out for flag bit 8,
     * the state 2 animation if the kind has one, a revive for trait bit 11, or flag bit 16. Any
     * pending spawn fires in every case.
     */
    public final void kill()
    {
        // The death sound plays only on the first call, because bit 23 is set just below.
        if ( ( flags & 1 << 23 ) == 0 ) {
            int soundId = -1;
            switch ( kind.typeId ) {
                case 0 :
                    soundId = 111;
                    break;
                case 61 :
                    soundId = 112;
                    break;
            }
            if ( soundId != -1 ) {
                Sound.playTrack( soundId );
            }
        }
        flags |= 1 << 23;
        // Bits 12 and 13 make getAllowedMask and getBlockMask return 0, so the actor can neither
        // start actions nor be picked as a target.
        if ( ( flags & 8 ) != 0 ) {
            flags |= 3 << 12;
            enterWalk();
        }
        else if ( state != 2 && hasAnim( ( byte) 2 ) ) {
            setState( ( byte) 2 );
            // With flag bit 30 set and no life time left, bit 16 is set now as well as the death
            // animation being started.
            if ( lifeTimer == 0 && 0 != ( flags & 1 << 30 ) ) {
                flags |= 1 << 16;
            }
        }
        else if ( ( kind.traits & 1 << 11 ) != 0 && GameScreen.current.canRevive() ) {
            health = kind.maxHealth;
            moveCount = 0;
            moveDistance = 0;
            setFlags( kind.reviveDelay, -2147483520, true );
            setState( ( byte) 0 );
        }
        else {
            flags |= 1 << 16;
        }
        flushPending();
    }

    public static final void setMoveHint( int dir )
    {
        pendingMoveDir = dir;
    }

    /**
     * Runs the attack half (runAction) and the move half (runCheck) in the order set by
     * kind.updateOrder, 1 or 2; other values run neither. canAct is checked again before each half
     * because the first may change state. Returns whether the actor could act on entry, and tick
     * calls it a second time after moving when that was false.
     */
    private boolean tickMove()
    {
        boolean moved = canAct() && ( canMove() || isActive() );
        if ( kind.updateOrder == 1 ) {
            if ( canAct() && canMove() ) {
                runAction();
            }
            if ( canAct() && isActive() ) {
                runCheck();
            }
        }
        else if ( kind.updateOrder == 2 ) {
            if ( canAct() && isActive() ) {
                runCheck();
            }
            if ( canAct() && canMove() ) {
                runAction();
            }
        }
        if ( kind.behavior == 5 ) {
            followLeader();
        }
        return moved;
    }

    /**
     * Lets the behaviour decide whether to attack: behaviour 1 on a new fire key press, behaviours
     * 2 and 3 on every call, behaviour 4 never; a positive decision tries Level.attackActions.
     */
    private void runAction()
    {
        attackReady = false;
        switch ( kind.behavior ) {
            case 1 :
                checkKeys();
                break;
            case 2 :
                setAttack();
                break;
            case 3 :
                armAttack();
                break;
            case 4 :
                clearAttack();
                break;
        }
        if ( attackReady ) {
            useAction( Level.attackActions );
        }
        // If behaviour 2 can no longer act after attacking, its remembered direction is reset so
        // the next searchDirection starts from heading.
        if ( kind.behavior == 2 && !canAct() ) {
            lastTarget = 1 << 31;
        }
    }

    /**
     * Lets the behaviour choose a move and applies it through setMoveTarget with the angle and
     * distance limit the routine left in the statics.
     */
    private void runCheck()
    {
        moveReady   = false;
        switch ( kind.behavior ) {
            case 1 :
                handleInput();
                break;
            case 2 :
                followAlly();
                break;
            case 3 :
                steerToward();
                break;
            case 4 :
                updateAi( true );
                break;
        }
        if ( moveReady ) {
            setMoveTarget( targetAngle, moveDistanceCap );
        }
    }

    private void checkKeys()
    {
        if ( GameScreen.current.wasNewKey( -5)
                || GameScreen.current.wasNewKey( Canvas.KEY_NUM5 ) ) {
            attackReady = true;
        }
    }

    /**
     * Player steering. Trait bit 4 lets the star key toggle flag bit 21 and
     * GameScreen.analogControl together, showing text 64 when the bit turns on and 65 when it
     * turns off.
     */
    private void handleInput()
    {
        if ( ( kind.traits & 4 ) != 0 && isKeyDown( Canvas.KEY_STAR ) && GameScreen.current.controlToggleAllowed() ) {
            flags ^= 1 << 21;
            GameScreen.current.analogControl = !GameScreen.current.analogControl;
            GameScreen.current.applyControlMode();
            GameScreen.current.showMessage( GameScreen.current.getText( ( ( flags & 1 << 21 ) != 0 ) ? 64 : 65 ) );
        }

        // With a hint key set, nothing happens unless that key is newly pressed or held.
        if ( pendingMoveDir != 0 ) {
            if ( !isKeyDown( pendingMoveDir ) ) {
                if ( !isKeyHeld( pendingMoveDir ) ) {
                    return;
                }
            }
        }
        // With flag bit 21 set, the left-side keys turn the wanted direction an eighth turn one
        // way and the right-side keys the other way, and the actor moves along it even when no key
        // is held.
        if ( ( flags & 1 << 21 ) != 0 ) {
            int offset = 0;
            if ( isKeyHeld( -3 ) || isKeyHeld( Canvas.KEY_NUM1 ) || isKeyHeld( Canvas.KEY_NUM7 ) || isKeyHeld( Canvas.KEY_NUM4 ) ) {
                offset = -51472;
            }
            else if ( isKeyHeld( -4 ) || isKeyHeld( Canvas.KEY_NUM3 ) || isKeyHeld( Canvas.KEY_NUM9 ) || isKeyHeld( Canvas.KEY_NUM6 ) ) {
                offset = 51472;
            }

            moveReady = true;
            targetAngle = heading + offset;
            // Limit 0 lets moveAlong take a single free step and then stop through snapToPath, so
            // the actor keeps moving only while input renews the target; flag bit 29 removes that
            // limit.
            moveDistanceCap = 0;
            return;
        }

        if ( tryMoveKeys() ) {
            return;
        }

        // Flag bit 29 clear takes the angle of the keys currently held; set, it takes only newly
        // pressed keys. 1 << 31 means no direction, and no move is issued.
        if ( ( flags & 1 << 29 ) == 0 ) {
            targetAngle = GameScreen.current.pressedKeyAngle();
        }
        else {
            targetAngle = GameScreen.current.newKeyAngle();
        }

        moveDistanceCap = 0;
        if ( targetAngle != 1 << 31 ) {
            moveReady = true;
        }
    }

    /**
     * Scripted behaviour that always faces the player and runs a loop over step: shoot and wait,
     * spawn children, move them, walk out, reappear near the player, and repeat. Returning at or
     * below minHealth finishes the level as won.
     */
    private void updateAi( boolean both )
    {
        if ( ( flags & 1 << 23 ) != 0 ) {
            return;
        }

        if ( health <= kind.minHealth ) {
            GameScreen.current.finishLevel( true );
            return;
        }
        Actor target;
        if ( ( target = GameScreen.current.player ) == null ) {
            return;
        }
        if ( ( target.flags & 1 << 23 ) != 0 ) {
            return;
        }
        // Own and player drawn positions stay in pathFrom and pathTo for the rest of this call;
        // both are shared statics.
        getPosition( pathFrom, 3 );
        target.getPosition( pathTo, 3 );
        moveToPoint( pathTo, ( byte) 2 );
        if ( leftNeighbor != null && ( leftNeighbor.flags & 1 << 23 ) != 0 ) {
            leftNeighbor = null;
        }
        if ( rightNeighbor != null && ( rightNeighbor.flags & 1 << 23 ) != 0 ) {
            rightNeighbor = null;
        }
        // setWaiting sets flag bit 18 until a queued command 0 clears it after the delay, so steps
        // 1 and 3 advance only once the 1000 ms or 4000 ms wait has ended.
        switch ( step ) {
            case 0 :
                if ( mode == 0 ) {
                    flags &= ~( 1 << 12 );
                    flags &= ~( 1 << 13 );
                    spawnProjectile( this, null, pathFrom, pathTo, -1, true );
                    setWaiting( 1000 );
                    step++;
                }
                break;
            case 1 :
                if ( ( flags & 1 << 18 ) == 0 ) {
                    // One child goes to each side, and the second only when both is true; each
                    // starts idling, that is mode 2, and returns to mode 0 once its move stops.
                    leftNeighbor = spawnChild( pathFrom, 1 );
                    leftNeighbor.enterIdle();
                    if ( both ) {
                        rightNeighbor = spawnChild( pathFrom, -1 );
                        rightNeighbor.enterIdle();
                    }
                    step++;
                }
                break;
            case 2 :
                boolean allIdle = ( leftNeighbor == null || leftNeighbor.mode == 0 )
                        && ( rightNeighbor == null || rightNeighbor.mode == 0 );
                // Once every child is back in mode 0, each is sent to the player's position plus
                // its own offset from this actor, as built by subVec2 and addVec2, with its action
                // mask enabled again.
                if ( allIdle ) {
                    if ( leftNeighbor != null ) {
                        leftNeighbor.flags &= ~( 1 << 12 );
                        leftNeighbor.getPosition( scratchI, 3 );
                        BaseCanvas.subVec2( scratchJ, scratchI, pathFrom );
                        BaseCanvas.addVec2( scratchJ, pathTo, scratchJ );
                        leftNeighbor.teleport( scratchJ );
                    }
                    if ( rightNeighbor != null ) {
                        rightNeighbor.flags &= ~( 1 << 12 );
                        rightNeighbor.getPosition( scratchI, 3 );
                        BaseCanvas.subVec2( scratchJ, scratchI, pathFrom );
                        BaseCanvas.addVec2( scratchJ, pathTo, scratchJ );
                        rightNeighbor.teleport( scratchJ );
                    }
                    setWaiting( 4000 );
                    step++;
                }
                break;
            case 3 :
                // Advances when the wait is over, or at once when there are no children and both
                // is false.
                if ( ( flags & 1 << 18 ) == 0
                        || ( leftNeighbor == null && !both && rightNeighbor == null ) ) {
                    flags &= ~( 1 << 18 );
                    step++;
                }
                break;
            case 4 :
                enterWalk();
                if ( leftNeighbor != null ) {
                    leftNeighbor.snapToPath();
                    leftNeighbor.enterWalk();
                }
                if ( rightNeighbor != null ) {
                    rightNeighbor.snapToPath();
                    rightNeighbor.enterWalk();
                }
                step++;
                break;
            case 5 :
                // Mode 3 means the walk-out has ended; the actor then disables its own masks, sets
                // bit 4 on the player, releases the children by setting their bit 16, and starts a
                // move to a random point around the player.
                if ( mode == 3 ) {
                    flags |= 1 << 12;
                    flags |= 1 << 13;
                    target.flags |= ( 1 << 4 );
                    computePos( pathTo, pathFrom[ 2 ], pathFrom );
                    if ( leftNeighbor != null ) {
                        leftNeighbor.flags |= 1 << 16;
                        leftNeighbor = null;
                    }
                    if ( rightNeighbor != null ) {
                        rightNeighbor.flags |= 1 << 16;
                        rightNeighbor = null;
                    }
                    teleport( pathFrom );
                    step++;
                }
                break;
            case 6 :
                // Once the move stops, the actor idles and the loop starts again from step 0.
                if ( !isMovingNow() ) {
                    enterIdle();
                    step = 0;
                }
                break;
            // Set after damage or a capture: it clears the wait and resumes at step 4 from mode 0
            // or at step 5 from mode 3, and otherwise waits.
            case 100 :
                if ( mode == 0 || mode == 3 ) {
                    flags &= ~( 1 << 18 );
                    if ( mode == 0 ) {
                        step = 4;
                    }
                    else {
                        step = 5;
                    }
                }
                break;
        }
    }

    /**
     * Spawns a kind 73 child beside centerPos, at heading plus or minus 34314 (about a twelfth of
     * a turn, with side 1 or -1) and at distance Tables.childOffset. The child starts in mode 3,
     * facing the same way, linked to this actor with its own actions disabled by bit 12.
     */
    public final Actor spawnChild( int[] centerPos, int side )
    {
        BaseCanvas.computeTargetVector( heading + 34314 * side, Tables.childOffset );
        Actor child = GameScreen.current.spawnActor( 73, false, 0,
                centerPos[ 0 ] + BaseCanvas.targetDx,
                centerPos[ 1 ] + BaseCanvas.targetDy, -196608 );
        child.setHeading( heading, ( byte) 3 );
        child.phase = 0;
        child.mode  = 3;
        child.linkTo( this );
        child.setState( ( byte) 0 );
        child.flags |= 1 << 12;
        return child;
    }

    /**
     * Picks one of eight directions at random (randomBelow(8) times an eighth turn) and writes the
     * point Tables.scatterRadius away from centerPos into pOut, using the y argument as the z
     * value.
     */
    public final void computePos( int[] centerPos, int y, int[] pOut )
    {
        BaseCanvas.computeTargetVector( BaseCanvas.randomBelow( 8 ) * 51472, Tables.scatterRadius );
        pOut[ 0 ] = centerPos[ 0 ] + BaseCanvas.targetDx;
        pOut[ 1 ] = centerPos[ 1 ] + BaseCanvas.targetDy;
        pOut[ 2 ] = y;
    }

    private void clearAttack()
    {
        attackReady = false;
    }

    /**
     * Steers in eight directions from single key presses: key -4 gives index 0, -2 gives 2, -3
     * gives 4 and -1 gives 6. Returns false when none of these keys was newly pressed, leaving the
     * other input paths to act.
     */
    public final boolean tryMoveKeys()
    {
        int key = -1;
        if ( isKeyDown( -3 ) ) {
            key = 4;
        }
        else if ( isKeyDown( -4 ) ) {
            key = 0;
        }
        else if ( isKeyDown( -1 ) ) {
            key = 6;
        }
        else if ( isKeyDown( -2 ) ) {
            key = 2;
        }
        if ( key == -1 ) {
            return false;
        }
        if ( turnIndex == -1 ) {
            // The first call derives the index from heading; 32768 is one half in the 16.16 fixed
            // point used here, added to round the quotient.
            turnIndex = BaseCanvas.fixedToInt( BaseCanvas.fixedDiv(
                    BaseCanvas.wrapAngle( heading - 51472 ),
                    51472 ) + 32768 );
        }
        // A difference of 2 lands on the diagonal between both directions, so index 0 with key 2
        // gives 1. Differences 6 and 7 handle wrap-around: index 0 with key 6 gives the diagonal
        // 7, and index 7 with key 0 gives 0. Other differences jump straight to the key's index.
        int diff = Math.abs( key - turnIndex );
        switch ( diff ) {
            case 1 :
            case 3 :
            case 4 :
            case 5 :
                turnIndex = key;
                break;
            case 2 :
                turnIndex = ( key + turnIndex ) / 2;
                break;
            case 6 :
                turnIndex = 7;
                break;
            case 7 :
                turnIndex = 0;
                break;
        }
        setHeading( 51472 * ( turnIndex + 1 ), ( byte) 2 );
        return true;
    }

    private void setAttack()
    {
        attackReady = true;
    }

    /**
     * Keeps within a square around the player's destination point, sized by both radii plus
     * Level.maxRanges[14], and otherwise picks a free direction toward it.
     */
    private void followAlly()
    {
        Actor ally;
        if ( ( ally = GameScreen.current.player ) != null ) {
            int distX = kind.radius + ally.kind.radius + Level.maxRanges[ 14 ];
            int distY = distX;
            ally.getPosition( scratchD, 1 );
            searchDirection( scratchD[ 0 ], scratchD[ 1 ], distX, distY );
        }
    }

    private void armAttack()
    {
        attackReady = true;
    }

    /**
     * Keeps a distance from the player: step 0 closes in to three quarters of reach, step 1
     * circles at a quarter turn off the direct angle, and step 2 backs away until beyond three
     * quarters of reach. Once health is at or below a positive minHealth, step 3 heads straight
     * for the player.
     */
    private void steerToward()
    {
        if ( step < 0 ) {
            return;
        }
        Actor target;
        if ( ( target = GameScreen.current.player ) == null ) {
            return;
        }
        target.getPosition( scratchD, 3 );
        getPosition( scratchE, 3 );
        BaseCanvas.computeTarget(
                scratchD[ 0 ] - scratchE[ 0 ],
                scratchD[ 1 ] - scratchE[ 1 ] );
        int targetAngle = BaseCanvas.targetAngle;
        // Small changes in the direct angle are ignored so the chosen direction does not jitter.
        if ( Math.abs( targetAngle - lastAngle ) < 25736 ) {
            targetAngle = lastAngle;
        }
        else {
            lastAngle = targetAngle;
        }
        // Entering step 3 sets bossWeakened and bit 8 on the player, which makes canAct false for
        // the player.
        if ( kind.minHealth > 0 && health <= kind.minHealth && step != 3 ) {
            step = 3;
            GameScreen.current.bossWeakened = true;
            target.flags |= 1 << 8;
        }
        // When a step changes, this.targetAngle is left as it was, so the move issued below reuses
        // the previous tick's angle.
        switch ( step ) {
            case 0 :
                if ( BaseCanvas.targetDistance < kind.reach * 3 / 4 ) {
                    step = 1;
                }
                else {
                    this.targetAngle = targetAngle;
                }
                break;
            case 1 :
                if ( BaseCanvas.targetDistance < kind.radius * 3 ) {
                    step = 2;
                }
                else if ( BaseCanvas.targetDistance > kind.reach ) {
                    step = 0;
                }
                else {
                    if ( targetAngle <= 205888 ) {
                        this.targetAngle = targetAngle - 102944;
                    }
                    else {
                        this.targetAngle = targetAngle + 102944;
                    }
                }
                break;
            case 2 :
                if ( BaseCanvas.targetDistance > ( kind.reach * 3 / 4 ) ) {
                    step = 1;
                }
                else {
                    this.targetAngle = targetAngle + 205888;
                }
                break;
            case 3 :
                getPosition( pathFrom, 3 );
                target.getPosition( pathFrom, 3 );
                // Reaching the player ends the level as won; step -1 makes later calls return at
                // once.
                if ( isNear( pathFrom[ 0 ], pathFrom[ 1 ], target.kind.radius + target.kind.radius / 4 ) ) {
                    step = -1;
                    GameScreen.current.bossWeakened = false;
                    GameScreen.current.triggerEvent( ( byte) 53, true );
                    GameScreen.current.finishLevel( true );
                }
                else {
                    this.targetAngle = targetAngle;
                }
                break;
        }
        // An unlimited distance keeps the actor moving until the next call replaces the target.
        moveDistanceCap = Integer.MAX_VALUE;
        moveReady = true;
    }

    /**
     * Does nothing while the target is within distX and distY on both axes. Otherwise it tries the
     * last chosen direction, snapped to the kind's direction count, plus two steps each side, and
     * keeps the free one closest to the direct angle; if all five are blocked, it reverses.
     */
    private void searchDirection( int targetX, int targetY, int distX, int distY )
    {
        int dx = targetX - posX;
        int dy = targetY - posY;
        if ( Math.abs( dx ) <= distX && Math.abs( dy ) <= distY ) {
            return;
        }
        BaseCanvas.computeTarget( dx, dy );
        int directAngle = BaseCanvas.targetAngle;
        int candidateAngle = fromLocal( lastTarget == 1 << 31
                ? heading : lastTarget );
        int bestAngle = candidateAngle + 205888;
        int bestLateral = 0;
        int bestForward = 0;
        boolean found = false;
        // try the current direction and its two neighbours on each side
        for ( int i = 0; i < 5; i++ ) {
            int angle = candidateAngle;
            switch ( i ) {
                case 1 :
                    angle = stepForward( angle, 1 );
                    break;
                case 2 :
                    angle = stepBack( angle, 1 );
                    break;
                case 3 :
                    angle = stepForward( angle, 2 );
                    break;
                case 4 :
                    angle = stepBack( angle, 2 );
                    break;
            }
            // A direction is free when the point one second of movement ahead at getSpeed is not
            // blocked by blocksMove.
            BaseCanvas.computeTargetVector( angle, getSpeed() );
            if ( !GameScreen.current.blocksMove( posX + BaseCanvas.targetDx,
                    posY + BaseCanvas.targetDy, this ) ) {
                // lateral is the distance from the direct angle and forward the distance from the
                // current direction. A smaller lateral wins; on an equal sum, a sum over half a
                // turn prefers the smaller forward instead.
                int lateral = Math.abs( BaseCanvas.angleDiff( angle, directAngle ) );
                int forward = Math.abs( BaseCanvas.angleDiff( angle, candidateAngle ) );
                boolean better = !found;
                if ( found ) {
                    if ( lateral + forward == bestLateral + bestForward ) {
                        if ( lateral + forward > 205888 ) {
                            better = forward < bestForward;
                        }
                        else {
                            better = lateral < bestLateral;
                        }
                    }
                    else {
                        better = lateral < bestLateral;
                    }
                }
                if ( better ) {
                    bestAngle   = angle;
                    bestLateral = lateral;
                    bestForward = forward;
                    found = true;
                }
            }
        }
        lastTarget = bestAngle;
        moveReady = true;
        targetAngle = bestAngle;
        moveDistanceCap = getBaseSpeed();
    }

    /**
     * Behaviour 5: in modes 0 and 3 it places itself at the leader's drawn position plus the
     * linked offset, at the leader's origin height, and copies the leader's switch to walk or
     * idle.
     */
    private void followLeader()
    {
        Actor tgt = GameScreen.current.findNodeById( targetSlot );
        if ( null == tgt ) {
            return;
        }
        if ( 0 != mode && 3 != mode ) {
            return;
        }
        tgt.getPosition( scratchD, 3 );
        setPositionXYZ( scratchD[ 0 ] + offsetX,
                scratchD[ 1 ] + offsetY, tgt.originZ );
        if ( 1 == tgt.mode ) {
            enterWalk();
        }
        else if ( 2 == tgt.mode ) {
            enterIdle();
        }
    }

    /**
     * Records the offset between both actors' origins, so it gives the intended result only after
     * both have been positioned.
     */
    public final void linkTo( Actor tgt )
    {
        targetSlot = tgt.slot;
        offsetX = originX - tgt.originX;
        offsetY = originY - tgt.originY;
    }

    /**
     * Behaviour 5 actors that are still alive die as soon as their leader is missing or has flag
     * bit 23 set.
     */
    public final void checkLeader()
    {
        Actor link;
        if ( ( kind.behavior == 5 ) && ( ( flags & 1 << 23 ) == 0 )
                && ( ( link = GameScreen.current.findNodeById( targetSlot ) )
                == null || ( link.flags & 1 << 23 ) != 0 ) ) {
            kill();
        }
    }

    /**
     * Per-frame update, in order: leader check, mode step, counters and timers, behaviour, then
     * animation, path following, turning and movement between two position snapshots, and finally
     * state choice and move-triggered actions.
     */
    public final void tick( int dtMillis )
    {
        checkLeader();
        if ( mode != 0 ) {
            updateIdle();
        }
        moveCount++;
        moveDistance += dtMillis;
        if ( ( flags & 1 << 31 ) != 0 ) {
            ammo -= dtMillis;
        }
        if ( ( flags & 1 << 30 ) != 0 && lifeTimer >= 0 ) {
            lifeTimer -= dtMillis;
            if ( lifeTimer <= 0 ) {
                if ( ( kind.traits & 1 << 1 ) != 0 ) {
                    GameScreen.current.finishLevel( false );
                }
                kill();
            }
        }
        // moved is read before movement; a second tickMove below gives an actor that could not act
        // at the start another chance once movement has run.
        boolean moved = tickMove();
        getPosition( lastPos, 3 );
        advanceFrame( dtMillis );
        followTarget();
        updateTurn( dtMillis );
        advance( dtMillis );
        getPosition( prevPos, 3 );
        boolean changed = lastPos[ 0 ] != prevPos[ 0 ]
                || lastPos[ 1 ] != prevPos[ 1 ]
                || lastPos[ 2 ] != prevPos[ 2 ];
        if ( changed ) {
            // Including state -1 makes the first tick pick 1 or 0 according to whether the actor
            // moved.
            if ( state == 0 || state == -1 ) {
                setState( ( byte) 1 );
            }
        }
        else if ( state == 1 || state == -1 ) {
            setState( ( byte) 0 );
        }
        if ( !moved ) {
            tickMove();
        }
        // Move-triggered actions run after a position change, or on every tick while flag bit 9 is
        // set, provided canAttack allows it.
        if ( ( changed || ( flags & 1 << 9 ) != 0 ) && canAttack() ) {
            useAction( Level.moveActions );
        }
    }

    /**
     * Draws the actor for one layer: on layer 1 the optional ellipse, back part and body part, and
     * on layer 3 (or 5 for flag bit 27 above ground) the current animation frame.
     */
    public final void paint( Graphics g, byte layer )
    {
        if ( ( flags & 1 << 31 ) != 0 ) {
            // Blinks while the ammo timer has run out: with blinkPeriod 100, ammo -50 gives 0 and
            // is hidden, -150 gives -1 and is drawn, and -250 gives -2 and is hidden again.
            if ( ammo <= 0 && 0 != kind.blinkPeriod ) {
                if ( ( ammo / kind.blinkPeriod & 1 ) == 0 ) {
                    return;
                }
            }
        }
        if ( layer == 1 ) {
            if ( ( flags & 1 << 20 ) != 0 ) {
                // Flag bit 20 draws a green ellipse 2h wide and h high around the ground point of
                // the actor.
                int h = kind.radius >> 12;
                int w = h >> 1;
                getPosition( scratchD, 6 );
                g.setColor( 0xff00 );
                g.drawArc( scratchD[ 0 ] - h, scratchD[ 1 ] - w, 2 * h, 2 * w,
                        0, 360 );
            }
            if ( mode != 3 ) {
                // A per-facing table, when the kind has one, overrides the single back or body
                // sprite.
                byte backPart = kind.backSprite;
                if ( kind.backSprites != null ) {
                    backPart = kind.backSprites[ frame ];
                }
                paintPart( g, backPart, ( byte) 7, false );
            }
            byte bodyPart = kind.bodySprite;
            if ( kind.bodySprites != null ) {
                bodyPart = kind.bodySprites[ frame ];
            }
            paintPart( g, bodyPart, ( byte) 6, false );
        }

        byte layerTarget = 3;
        if ( ( flags & 1 << 27 ) != 0 && drawZ > 0 ) {
            layerTarget = 5;
        }
        if ( layer == layerTarget && frameCount != 0 && mode != 3 ) {
            paintPart( g, kind.animations[ state ][ frame ][ frameIndex ],
                    ( byte) 5, true );
        }
    }

    /**
     * In modes 1 and 2 the drawing is clipped to the sprite's bounds placed at the screen point
     * recorded when the mode began; paintPart restores the clip afterwards.
     */
    public final void paintOverlay( Graphics g, byte resType, byte spriteIndex )
    {
        if ( mode == 1 || mode == 2 ) {
            GameScreen.current.computeSpriteBounds(
                    resType,
                    spriteIndex,
                    lastScreenX,
                    lastScreenY, ( short) 0, rectBuf );
            BaseCanvas.applyClip( g, rectBuf );
        }
    }

    /**
     * Draws one sprite of the kind's sprite set at getPosition id posMode, passing the
     * ground-level screen y (id 4) as the last argument; -1 draws nothing. The caller's clip is
     * saved first and restored at the end.
     */
    public final void paintPart( Graphics g, byte resIndex, byte posMode, boolean clipCheck )
    {
        if ( resIndex == -1 ) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        paintOverlay( g, kind.spriteSet, resIndex );
        getPosition( scratchD, posMode );
        getPosition( scratchE, 4 );
        GameScreen.current.drawSprite(
                g,
                kind.spriteSet,
                resIndex,
                scratchD[ 0 ],
                scratchD[ 1 ],
                scratchE[ 1 ] );
        // Only the main animation frame clears dirty, and only once isBlocked is false.
        if ( clipCheck ) {
            if ( !isBlocked( kind.spriteSet, resIndex,
                                             scratchD[ 0 ], scratchD[ 1 ] ) ) {
                dirty = false;
            }
        }
        g.setClip( clipX, clipY, clipW, clipH );
    }

    /**
     * Sets flag bit 18 now; command 0 clears it after delayMs.
     */
    public final void setWaiting( int delayMs )
    {
        flags |= 1 << 18;
        GameScreen.current.queueCommand( ( byte) 0, this, delayMs, 0, 0, 0 );
    }

    /**
     * Optionally clears flagBits now, and queues command 2, which sets them after delayMs.
     */
    public final void changeFlags( int delayMs, int flagBits, boolean applyNow )
    {
        if ( applyNow ) {
            flags &= ~flagBits;
        }
        GameScreen.current.queueCommand( ( byte) 2, this, delayMs, flagBits, 0, 0 );
    }

    /**
     * Optionally sets flagBits now, and queues command 3, which clears them after delayMs.
     */
    public final void setFlags( int delayMs, int flagBits, boolean applyNow )
    {
        if ( applyNow ) {
            flags |= flagBits;
        }
        GameScreen.current.queueCommand( ( byte) 3, this, delayMs, flagBits, 0, 0 );
    }

    /**
     * Queues command 8, which stops any current move and starts a straight move to the given point
     * after delayMs; the coordinates are passed as values, so later changes to pos3 do not affect
     * it.
     */
    public final void sendCommand( int delayMs, int[] pos3 )
    {
        sendCommand4( delayMs, pos3[ 0 ], pos3[ 1 ], pos3[ 2 ] );
    }

    public final void sendCommand4( int delayMs, int x, int y, int z )
    {
        GameScreen.current.queueCommand( ( byte) 8, this, delayMs, x, y, z );
    }

    /**
     * Queues command 9, which sets the speed field after delayMs.
     */
    public final void sendCommand2( int delayMs, int newSpeed )
    {
        GameScreen.current.queueCommand( ( byte) 9, this, delayMs, newSpeed, 0, 0 );
    }

    /**
     * Runs a command queued earlier by this class through GameScreen.queueCommand; unknown codes
     * do nothing.
     */
    public final void handleCommand( byte command, int arg0, int arg1, int arg2 )
    {
        switch ( command ) {
            case 0 :
                flags &= ~( 1 << 18 );
                break;
            case 1 :
                kill();
                break;
            case 2 :
                flags |= arg0;
                break;
            case 3 :
                flags &= ~arg0;
                break;
            case 4 :
                setActiveReady( arg0 );
                break;
            case 5 :
                clearActiveReady( arg0 );
                break;
            case 6 :
                setPassiveReady( arg0 );
                break;
            case 7 :
                clearPassiveReady( arg0 );
                break;
            case 8 :
                snapToPath();
                teleportXYZ( arg0, arg1, arg2 );
                break;
            case 9 :
                speed = arg0;
                break;
        }
    }

    public final void takeHit( Actor attacker )
    {
        takeDamage( attacker.attackPower, attacker.kind.stunTime );
    }

    /**
     * Flag bit 7 blocks damage. Health is clamped at minHealth: with health 5, damage 8 and
     * minHealth 0, it ends at 0 and kill runs. A positive stun duration enters state 3 for one
     * animation cycle of that length.
     */
    public final void takeDamage( int damage, int stunDuration )
    {
        if ( ( flags & 1 << 7 ) == 0 ) {
            health -= damage;
            if ( health < kind.minHealth ) {
                health = kind.minHealth;
            }
            if ( stunDuration > 0 && state != 3 ) {
                setState( ( byte) 3 );
                stateTime = 0;
                stateDuration = stunDuration;
            }
            if ( health <= 0 ) {
                kill();
            }
            if ( kind.typeId == 71 ) {
                Sound.playTrack( 104 );
            }
        }
        // Behaviour 4 jumps to step 100 on any hit while alive, even when bit 7 blocked the
        // damage.
        if ( ( flags & 1 << 23 ) == 0 ) {
            switch ( kind.behavior ) {
                case 4 :
                    step = 100;
                    break;
            }
        }
    }

    /**
     * Returns false only when health is already full for type 0, which leaves the pickup in place
     * in action 41; unknown types return true without any effect.
     */
    public final boolean takePickup( Actor pickup )
    {
        return addResource( pickup.kind.pickupType, pickup.kind.pickupAmount );
    }

    public final boolean addResource( byte resourceType, int amount )
    {
        switch ( resourceType ) {
            case 0 :
                if ( health >= kind.maxHealth ) {
                    return false;
                }
                health = ( short) Math.min( health + amount, kind.maxHealth );
                Sound.playTrack( 101 );
                break;
            case 1 :
                GameScreen screen = GameScreen.current;
                screen.score += amount;
                // Gives one extra life for each scoreBonus points. With scoreBonus 1000, a score
                // going from 990 to 1010 with no bonuses given yet grants one life.
                if ( screen.score - screen.bonusesGiven * Config.scoreBonus >= Config.scoreBonus ) {
                    screen.lives++;
                    screen.bonusesGiven++;
                    screen.showMessage( screen.getText( 62 ) );
                }
                Sound.playTrack( 102 );
                break;
            case 2 :
                hitCount++;
                break;
            case 4 :
                stunCount++;
                break;
        }
        return true;
    }

    /**
     * Spawns the pending id at the actor's drawn position and marks it as -1 so it fires once.
     */
    public final void flushPending()
    {
        if ( pendingAction != -1 && pendingAction != 0 ) {
            getPosition( scratchF, 3 );
            GameScreen.current.spawnAt( pendingAction,
                    false, 0, scratchF );
            pendingAction = -1;
        }
    }

    /**
     * Checks cells from bit 0 upward and stops at the first success, so one call applies at most
     * one top-level action. Unless Level.skipProbe marks a cell, a dry run with apply false comes
     * first, which applies nothing when a check fails.
     */
    public final boolean useAction( int actionMask )
    {
        for ( byte i = 0; i < 32; i++ ) {
            if ( ( actionMask & 1 << i ) == 0 ||
                    ( !Level.skipProbe[ i ] && !tryAction( i, false ) ) ||
                    !tryAction( i, true ) ) {
                continue;
            }
            return true;
        }
        return false;
    }

    public final boolean tryAction( byte cellIndex, boolean apply )
    {
        // An action needs the bit in both the kind's active mask and activeReady. Cooldowns clear
        // the bit in activeReady until a queued command sets it again.
        if ( ( getAllowedMask() & 1 << cellIndex ) == 0 ) {
            return false;
        }
        // Required cells listed in Level.selfRequirements must pass tryAction on this actor too,
        // and with apply true they are applied as well.
        if ( !allAllowed( this, cellIndex, Level.selfRequirements, apply ) ) {
            return false;
        }
        int neighborCapacity = Level.minTargets[ cellIndex ];
        int foundNeighbors = 0;
        Vector candidates;
        if ( ( candidates = GameScreen.current.actorsForAction( cellIndex ) ) != null ) {
            // Candidates are scanned from the end of the list, and counting stops at
            // Level.maxTargets for the cell.
            for ( int i = candidates.size() - 1;
                  foundNeighbors < Level.maxTargets[ cellIndex ] && i >= 0; ) {
                Actor candidate = ( Actor) candidates.elementAt( i-- );
                // The actor itself and the actor whose slot is in targetSlot, such as a
                // projectile's shooter, are never counted.
                if ( this == candidate || ( targetSlot == candidate.slot ) ) {
                    continue;
                }
                if ( ( candidate.getBlockMask() & 1 << cellIndex ) == 0
                        || !isInRange( this, candidate, cellIndex ) ) {
                    continue;
                }
                if ( !allAllowed( candidate, cellIndex, Level.targetRequirements, apply ) ) {
                    continue;
                }
                // Each cell owns two action numbers: cell * 2 for the actor itself and cell * 2 +
                // 1 for each target, so cell 7 gives self action 14 and target action 15.
                int neighborAction = cellIndex * 2 + 1;
                if ( !canInteract( this, candidate, neighborAction ) ) {
                    continue;
                }
                if ( apply ) {
                    applyInteraction( this, candidate, neighborAction );
                    short neighborCost;
                    // A positive target cooldown disables the cell on the candidate's passive side
                    // until command 6 restores it.
                    if ( ( neighborCost = Level.targetCooldowns[ cellIndex ] ) > 0 ) {
                        candidate.clearPassiveReady( cellIndex );
                        GameScreen.current.queueCommand(
                                ( byte) 6,
                                candidate,
                                neighborCost,
                                cellIndex, 0, 0 );
                    }
                }
                foundNeighbors++;
            }
        }
        // With Level.minTargets 0 the self action can succeed when no candidate was found.
        if ( foundNeighbors >= neighborCapacity ) {
            int selfAction = cellIndex * 2 + 0;
            if ( !canInteract( this, null, selfAction ) ) {
                return false;
            }
            if ( apply ) {
                applyInteraction( this, null, selfAction );
                short selfCost;
                // A positive self cooldown disables the cell on this actor until command 4
                // restores it.
                if ( ( selfCost = Level.selfCooldowns[ cellIndex ] ) > 0 ) {
                    clearActiveReady( cellIndex );
                    GameScreen.current.queueCommand(
                            ( byte) 4,
                            this,
                            selfCost,
                            cellIndex, 0, 0 );
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fills scratchA and scratchB with the drawn positions of a and b; a null side leaves the
     * previous contents in place.
     */
    public static final void loadPairPositions( Actor a, Actor b, byte cellIndex )
    {
        if ( a != null ) {
            a.getPosition( scratchA, 3 );
        }
        if ( b != null ) {
            b.getPosition( scratchB, 3 );
        }
    }

    /**
     * Integer.MAX_VALUE as maximum range means anywhere on screen. Otherwise the larger axis
     * distance minus both radii must lie within the range: a at (0,0), b at (30,40) and radii 5
     * and 10 give 40 - 15 = 25.
     */
    public static final boolean isInRange( Actor a, Actor b, byte cellIndex )
    {
        if ( Level.maxRanges[ cellIndex ] == Integer.MAX_VALUE ) {
            return GameScreen.current.isOnScreen( b );
        }
        loadPairPositions( a, b, cellIndex );
        int dist = Math.max( Math.abs( scratchA[ 0 ] - scratchB[ 0 ] ),
                Math.abs( scratchA[ 1 ] - scratchB[ 1 ] ) )
                - a.kind.radius - b.kind.radius;
        return dist >= Level.minRanges[ cellIndex ]
                && dist <= Level.maxRanges[ cellIndex ];
    }

    /**
     * pairs is a flat list of (action, required cell) entries; every entry for this action must
     * pass tryAction on the same actor, so the pairs {3,5,3,6} make action 3 need cells 5 and 6.
     */
    public static final boolean allAllowed( Actor actor, byte action, byte[] pairs, boolean apply )
    {
        if ( pairs != null ) {
            for ( int i = 0; i < pairs.length; i += 2 ) {
                if ( action != pairs[ i ] ) {
                    continue;
                }
                if ( !actor.tryAction( pairs[ i + 1 ], apply ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decides per action number whether a, and b for odd target actions, meet the geometric or
     * counter conditions; numbers without a rule are allowed.
     */
    public static final boolean canInteract( Actor a, Actor b, int action )
    {
        loadPairPositions( a, b, ( byte) ( action / 2 ) );
        // Line of sight: the path is sampled at the smaller tile side and tested with b's radius.
        if ( action == 23 || action == 27 ) {
            return isPathClear(
                    scratchA,
                    scratchB,
                    b.kind.radius,
                    Math.min( GameScreen.current.tileWidth, GameScreen.current.tileHeight ) );
        }
        if ( action == 22 ) {
            if ( a.hitCount > 0 ) {
                return true;
            }
            return false;
        }
        // Side shots: 5 and 1 aim to the side at heading plus a quarter turn, and 3 and 7 to the
        // opposite side. The target must lie on that side and the kind must have a projectile
        // kind.
        if ( action == 5 || action == 7 || action == 1 || action == 3 ) {
            Level moveKind = a.kind;
            Level shotKind = GameScreen.current.getKind( moveKind.projectileKind );
            boolean checkForward = false;
            if ( action == 5 || action == 1 ) {
                checkForward = true;
            }
            int dx = scratchB[ 0 ] - scratchA[ 0 ];
            int dy = scratchB[ 1 ] - scratchA[ 1 ];
            // targetDx and targetDy form the unit vector perpendicular to heading. The dot product's sign
            // tells which side the target is on: actions 5 and 1 need the non-negative side, and 3
            // and 7 the negative side.
            BaseCanvas.computeTargetVector( a.heading + 102944, ( 1 << 16 ) );
            int dot = BaseCanvas.fixedMul( BaseCanvas.targetDx, dx )
                    + BaseCanvas.fixedMul( BaseCanvas.targetDy, dy );
            if ( !( checkForward && dot >= 0 || !checkForward && dot < 0 )
                    || shotKind == null ) {
                return false;
            }
            int centerAngle = a.heading
                    + ( checkForward ? 102944 : -102944 );
            int targetSpeed = b.getSpeed();
            BaseCanvas.computeTargetVector( b.heading, targetSpeed );
            int bx = BaseCanvas.targetDx;
            int by = BaseCanvas.targetDy;
            // intercept time of a shot against the moving target
            int speedSq = BaseCanvas.fixedMul( targetSpeed, targetSpeed )
                    - BaseCanvas.fixedMul( shotKind.speed, shotKind.speed );
            int d = 2 * ( BaseCanvas.fixedMul( dx, bx ) + BaseCanvas.fixedMul( dy, by ) );
            int distSq = BaseCanvas.fixedMul( dx, dx ) + BaseCanvas.fixedMul( dy, dy );
            if ( BaseCanvas.solveQuadratic( speedSq, d, distSq ) ) {
                // The larger root, named radius, is a time: b's point after it must lie within
                // aimSpread of the side direction for the aim to be stored in hitX and hitY.
                int radius = Math.max( BaseCanvas.root1, BaseCanvas.root2 );
                int leftAngle = centerAngle - moveKind.aimSpread;
                int rightAngle = centerAngle + moveKind.aimSpread;
                int projX = dx + BaseCanvas.fixedMul( radius, bx );
                int projY = dy + BaseCanvas.fixedMul( radius, by );
                BaseCanvas.computeTarget( projX, projY );
                int angle = BaseCanvas.targetAngle;
                int amplitude = BaseCanvas.targetDistance;
                if ( BaseCanvas.angleBetween( angle, leftAngle, rightAngle ) ) {
                    hitX = angle;
                    hitY = amplitude;
                    return true;
                }
            }
            // When no intercept fits, actions 1 and 3 still fire straight to the side at the shot
            // kind's reach, while 5 and 7 fail.
            if ( action == 1 || action == 3 ) {
                hitX = BaseCanvas.wrapAngle( centerAngle );
                hitY = shotKind.reach;
                return true;
            }
            return false;
        }
        if ( action == 49 ) {
            // A catch needs flag bit 19 on b and a time in its state not beyond kind.catchTime.
            if ( ( b.flags & 1 << 19 ) == 0 ||
                    b.stateElapsed > b.kind.catchTime ) {
                return false;
            }
            return true;
        }
        if ( action == 58 ) {
            if ( a.stunCount > 0 ) {
                return true;
            }
            return false;
        }
        if ( action == 15 ) {
            // Action 15 needs a's point inside the rectangle of b's hit half-extents, with the
            // lower edges included and the upper edges excluded.
            if ( scratchA[ 0 ] >= scratchB[ 0 ] - b.hitRadiusX
                    && scratchA[ 0 ] < scratchB[ 0 ] + b.hitRadiusX
                    && scratchA[ 1 ] >= scratchB[ 1 ] - b.hitRadiusY
                    && scratchA[ 1 ] < scratchB[ 1 ] + b.hitRadiusY ) {
                return true;
            }
            return false;
        }
        if ( action == 43 ) {
            // The angle points from b toward a; closer than a quarter turn to b's heading means a
            // is in front of b and the action fails.
            int angle = BaseCanvas.atan2Fixed(
                    scratchA[ 0 ] - scratchB[ 0 ],
                    scratchA[ 1 ] - scratchB[ 1 ] );
            int diff = Math.abs( BaseCanvas.angleDiff( angle, b.heading ) );
            if ( ( diff ) < 102944 ) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Applies action effects: first the effect on b (damage, removal or capture), then the effect
     * on a, then the extra handling for actions 15, 61, 62, 41 and 59. Positions come from
     * scratchA and scratchB, which several branches modify in place.
     */
    public static final void applyInteraction( Actor a, Actor b, int action )
    {
        loadPairPositions( a, b, ( byte) ( action / 2 ) );

        // damage, removal or capture
        if ( action == 11 || action == 25 || action == 39 || action == 29
                || action == 51 || action == 53 || action == 57 || action == 55 ) {
            b.takeHit( a );
        }
        else if ( action == 50 || action == 56 || action == 54 ) {
            // Behaviour 4 is not killed; it disables its masks and jumps to step 100. Either way
            // the kind's death effect spawns at a's position.
            if ( a.kind.behavior == 4 ) {
                a.flags |= 1 << 12;
                a.flags |= 1 << 13;
                a.step = 100;
            }
            else {
                a.kill();
            }
            byte effect = a.kind.deathEffect;
            if ( ( -1 ) != effect ) {
                GameScreen.current.spawnAt( effect,
                                false, 0, scratchA );
            }
        }
        else if ( action == 49 ) {
            b.setState( ( byte) 11 );
        }

        // animation, movement and spawns of the acting actor
        if ( action == 39 || action == 29 ) {
            a.setState( ( byte) 5 );
            a.moveToPoint( scratchB, ( byte) 3 );
            Sound.playTrack( action == 39 ? 110 : 114 );
        }
        else if ( action == 23 || action == 27 ) {
            a.setState( ( byte) 6 );
            a.moveToPoint( scratchB, ( byte) 3 );
            spawnProjectile( a, null, scratchA, scratchB, -1, true );
            GameScreen.current.actionCount++;
            Sound.playTrack( 108 );
        }
        else if ( action == 22 ) {
            a.hitCount--;
        }
        else if ( action == 5 || action == 7 || action == 1 || action == 3 ) {
            if ( GameScreen.current.getKind( a.kind.projectileKind ) != null ) {
                // The aim point is a's position plus the stored hitX and hitY vector. Both ends
                // then shift back by a third of a's radius along its heading, and the three shots
                // step forward by that same vector, so a radius of 30 gives shots at -10, 0 and
                // +10.
                BaseCanvas.computeTargetVector( hitX, hitY );
                scratchD[ 0 ] = scratchA[ 0 ] + BaseCanvas.targetDx;
                scratchD[ 1 ] = scratchA[ 1 ] + BaseCanvas.targetDy;
                scratchD[ 2 ] = scratchA[ 2 ];
                BaseCanvas.computeTargetVector( a.heading, a.kind.radius / 3 );
                scratchA[ 0 ] -= BaseCanvas.targetDx;
                scratchA[ 1 ] -= BaseCanvas.targetDy;
                scratchD[ 0 ] -= BaseCanvas.targetDx;
                scratchD[ 1 ] -= BaseCanvas.targetDy;
                int bx = ( 2 * BaseCanvas.targetDx ) / 2;
                int by = ( 2 * BaseCanvas.targetDy ) / 2;
                short shotPower;
                // Each shot carries a third of the attack power, taken from player stat 2 in fixed
                // point for the special actor.
                if ( a.isSpecial() ) {
                    int power = GameScreen.current.playerStat( 2 );
                    shotPower = ( short) BaseCanvas.fixedToInt( power / 3 );
                }
                else {
                    shotPower = ( short) ( a.kind.attackPower / 3 );
                }
                // three parallel shots side by side
                for ( int k = 0; k < 3; k++ ) {
                    spawnProjectile( a, null, scratchA, scratchD, shotPower, false );
                    scratchA[ 0 ] += bx;
                    scratchA[ 1 ] += by;
                    scratchD[ 0 ] += bx;
                    scratchD[ 1 ] += by;
                }
                Sound.playTrack( 107 );
            }
        }
        else if ( action == 9 ) {
            b.getPosition( scratchD, 5 );
            a.offsetX = scratchD[ 0 ];
            a.offsetY = scratchD[ 1 ];
            a.setState( ( byte) 9 );
            GameScreen.current.actionCount++;
        }
        else if ( action == 24 ) {
            a.setState( ( byte) 7 );
            GameScreen.current.actionCount++;
        }
        else if ( action == 17 || action == 61 ) {
            a.setState( ( byte) 8 );
            a.moveToPoint( scratchB, ( byte) 3 );
            b.flushPending();
            GameScreen.current.actionCount++;
            Sound.playTrack( 113 );
        }
        else if ( action == 31 || action == 35 || action == 13 ) {
            a.setState( ( byte) 8 );
            a.moveToPoint( scratchB, ( byte) 3 );
            GameScreen.current.actionCount++;
        }
        else if ( action == 19 ) {
            a.setTargetObject( b.slot );
        }
        else if ( action == 33 || action == 37 || action == 45 ) {
            spawnProjectile( a, b, scratchA, scratchB, -1, false );
        }
        else if ( action == 47 ) {
            // a is placed on b at the anchor offset and both start unlimited moves along b's
            // heading, with a at b's speed.
            scratchB[ 0 ] += GameScreen.anchorOffsetX( 0, 1 );
            scratchB[ 1 ] += GameScreen.anchorOffsetY( 0, 1 );
            a.setPosition( scratchB );
            a.setMoveTarget( b.heading, Integer.MAX_VALUE );
            b.setMoveTarget( b.heading, Integer.MAX_VALUE );
            a.setState( ( byte) 10 );
            a.speed = b.getSpeed();
        }

        if ( action == 15 ) {
            Sound.playTrack( 113 );
            a.pendingAction = 0;
            // Heading 1 means the actor lands on top of b, raised by b's reach, with flags 26, 3
            // and 2 set.
            if ( b.heading == 1 ) {
                scratchB[ 2 ] += b.kind.reach;
                a.setState( ( byte) 4 );
                a.snapToPath();
                a.teleport( scratchB );
                a.speed = a.kind.jumpSpeed;
                a.flags |= ( 1 << 26 ) | ( 1 << 3 ) | ( 1 << 2 );
            }
            else {
                // Otherwise the landing point sits on the hit rectangle's edge facing b's heading,
                // keeping a's own coordinate on the other axis; headings other than the four
                // quarter turns leave b's centre.
                switch ( b.heading ) {
                    case 0 :
                        scratchB[ 0 ] += b.hitRadiusX;
                        scratchB[ 1 ] = scratchA[ 1 ];
                        break;
                    case 102944 :
                        scratchB[ 0 ] = scratchA[ 0 ];
                        scratchB[ 1 ] += b.hitRadiusY;
                        break;
                    case 205888 :
                        scratchB[ 0 ] -= b.hitRadiusX;
                        scratchB[ 1 ] = scratchA[ 1 ];
                        break;
                    case 308832 :
                        scratchB[ 0 ] = scratchA[ 0 ];
                        scratchB[ 1 ] -= b.hitRadiusY;
                        break;
                }
                a.setState( ( byte) 4 );
                a.snapToPath();
                a.teleport( scratchB );
                a.speed = a.kind.jumpSpeed;
                if ( a.kind.typeId == 2 ) {
                    a.lifeTimer = 0;
                }

                // Travel time in ms is moveTotal / speed * 1000, using the fixed-point fixedDiv and
                // fixedToInt.
                int moveTimeMillis = BaseCanvas.fixedToInt( BaseCanvas.fixedDiv( a.moveTotal, a.getSpeed() ) * 1000 );

                switch ( b.heading ) {
                    case 0 :
                        scratchB[ 0 ] += b.kind.exitDistance;
                        break;
                    case 102944 :
                        scratchB[ 1 ] += b.kind.exitDistance;
                        break;
                    case 205888 :
                        scratchB[ 0 ] -= b.kind.exitDistance;
                        if ( a.kind.typeId == 2 ) {
                            scratchB[ 0 ] -= b.kind.exitDistance;
                        }
                        break;
                    case 308832 :
                        scratchB[ 1 ] -= b.kind.exitDistance;
                        break;
                }
                // On arrival the arc flag 26 is set and a second move carries the actor
                // exitDistance past b. When that ends, flag 26 is cleared, flag 2 is set so the
                // next snapToPath kills it, and it moves down by exitDrop.
                a.changeFlags( moveTimeMillis, 1 << 26, false );
                a.sendCommand2( moveTimeMillis, a.kind.jumpSpeed );
                a.sendCommand( moveTimeMillis, scratchB );

                int returnMoveMillis = BaseCanvas.fixedToInt( BaseCanvas.fixedDiv( b.kind.exitDistance, a.getSpeed() ) * 1000 )
                        + moveTimeMillis;

                scratchB[ 2 ] -= b.kind.exitDrop;
                a.changeFlags( returnMoveMillis, 1 << 2, false );
                a.setFlags( returnMoveMillis, 1 << 26, false );

                a.sendCommand2( returnMoveMillis, a.kind.jumpSpeed );
                a.sendCommand( returnMoveMillis, scratchB );
            }
        }
        if ( action == 61 ) {
            // Pushes b by b's reach along a's heading, and flag 2 makes b die when that move is
            // cut short by snapToPath.
            BaseCanvas.computeTargetVector( a.heading, b.kind.reach );
            scratchD[ 0 ] = BaseCanvas.targetDx;
            scratchD[ 1 ] = BaseCanvas.targetDy;
            scratchD[ 2 ] = 0;
            b.moveBy( scratchD );
            b.flags |= 1 << 2;
            return;
        }
        if ( action == 62 ) {
            a.setState( ( byte) 5 );
            return;
        }
        if ( action == 41 ) {
            // The pickup is removed only when takePickup accepted it, and its drop spawns only
            // while neither the level nor the game is over.
            if ( a.takePickup( b ) ) {
                byte drop = b.kind.dropEffect;
                if ( ( -1 ) != drop && !GameScreen.current.isLevelOver()
                        && !GameScreen.current.isGameOver() ) {
                    System.arraycopy( scratchA, 0,
                            scratchD, 0, 3 );
                    scratchD[ 2 ] = ( 1 << 29 ) - 1;
                    GameScreen.current.spawnToward( drop,
                            false, 0, scratchA, scratchD );
                }
                b.kill();
                return;
            }
        }
        else if ( action == 59 ) {
            // Spends one stun charge, starts b's life timer by setting its bit 30, and spawns id
            // 120 at b.
            a.stunCount--;
            b.flags |= 1 << 30;
            GameScreen.current.spawnAt( 120,
                    false, 0, scratchB );
        }
    }

    /**
     * Cells this actor may start: the kind's active mask minus cells on cooldown, or none while
     * flag bit 12 is set.
     */
    public final int getAllowedMask()
    {
        if ( ( flags & ( 1 << 12 ) ) == 0 ) {
            return kind.activeMask & activeReady;
        }
        return 0;
    }

    /**
     * Cells in which this actor may be a target, or none while flag bit 13 is set.
     */
    public final int getBlockMask()
    {
        if ( ( flags & ( 1 << 13 ) ) == 0 ) {
            return kind.passiveMask & passiveReady;
        }
        return 0;
    }

    public final void setActiveReady( int bitIndex )
    {
        activeReady |= ( 1 << bitIndex );
    }

    public final void clearActiveReady( int bitIndex )
    {
        activeReady &= ~( 1 << bitIndex );
    }

    public final void setPassiveReady( int bitIndex )
    {
        passiveReady |= ( 1 << bitIndex );
    }

    public final void clearPassiveReady( int bitIndex )
    {
        passiveReady &= ~( 1 << bitIndex );
    }

    /**
     * Fires source's projectile kind from start toward end. Both arrays get the launch and target
     * heights added to z for the spawn and removed again at the end. The shot records source in
     * targetSlot so it cannot hit its shooter.
     */
    public static final void spawnProjectile( Actor source, Actor target,
            int[] start, int[] end, int damageOverride, boolean track )
    {
        Level sourceKind = source.kind;
        int sourceHeight = launchHeight( sourceKind );
        int targetHeight = sourceHeight;
        if ( target != null ) {
            targetHeight = targetHeight( sourceKind, target.kind );
        }
        start[ 2 ] += sourceHeight;
        end[ 2 ]   += targetHeight;
        Actor shot;
        if ( ( shot = GameScreen.current.spawnAt( sourceKind.projectileKind,
                false, 0, start ) ) != null ) {
            if ( track ) {
                // Tracking shots take an unlimited free move in the end's direction; the others
                // take a straight move that ends at the point.
                shot.moveTowardPoint( end, ( 1 << 31 ) - 1 );
            }
            else {
                shot.teleport( end );
            }
            shot.targetSlot = source.slot;
            // With a time of 0 only an unlimited turn rate changes the heading, snapping it to the
            // target heading.
            shot.updateTurn( 0 );
            shot.moveAlong( sourceKind.launchOffset );
            if ( damageOverride >= 0 ) {
                shot.attackPower = ( short) damageOverride;
            }
            GameScreen.current.spawnOn( sourceKind.launchEffect,
                    false, 0, shot );
        }
        start[ 2 ] -= sourceHeight;
        end[ 2 ]   -= targetHeight;
    }

    public static final int launchHeight( Level kind )
    {
        return heightAt( kind, kind.heightIndex );
    }

    public static final int targetHeight( Level src, Level target )
    {
        return heightAt( target, src.targetHeightIndex );
    }

    /**
     * Returns 0 when the kind has no height table or the index is out of range.
     */
    public static final int heightAt( Level kind, int heightIndex )
    {
        if ( kind.heights != null
                && heightIndex >= 0
                && heightIndex < kind.heights.length ) {
            return kind.heights[ heightIndex ];
        }
        return 0;
    }

    /**
     * Flag bit 6 makes the actor never count as near; otherwise the distance is compared with its
     * radius plus extraRadius.
     */
    public final boolean isNear( int x, int y, int extraRadius )
    {
        if ( ( flags & 1 << 6 ) == 0 ) {
            getPosition( scratchD, 3 );
            if ( BaseCanvas.approxHypot( x - scratchD[ 0 ],
                    y - scratchD[ 1 ] ) < kind.radius + extraRadius ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests steps + 1 points evenly spaced from start to end, both included: distance 100 with
     * step 32 gives 4 steps, sampled at 0, 25, 50, 75 and 100.
     */
    public static final boolean isPathClear( int[] start, int[] end, int radius, int step )
    {
        int distance = BaseCanvas.approxHypot( end[ 0 ] - start[ 0 ],
                end[ 1 ] - start[ 1 ] );
        int steps = ( distance + step - 1 ) / step;
        for ( int j, k, i = 0; i <= steps; i++ ) {
            j = BaseCanvas.lerp( start[ 0 ], end[ 0 ],
                    0, steps, i );
            k = BaseCanvas.lerp( start[ 1 ], end[ 1 ],
                    0, steps, i );
            if ( GameScreen.current.isBlockedAt( j, k, radius, true, false, null ) ) {
                return false;
            }
        }
        return true;
    }

    // 411776 is a full turn; factor is the number of allowed directions
    public static final int scaleTo( int v, int factor )
    {
        // v is a direction index, wrapped with floorMod: with 8 directions, index 9 gives 51472
        // and index -1 gives 360304.
        if ( factor == 411776 ) {
            return v;
        }
        return BaseCanvas.floorMod( v, factor ) * 411776 / factor;
    }

    /**
     * Snaps an angle to the nearest of factor evenly spaced directions and returns that direction
     * as an angle.
     */
    public static final int scaleFrom( int v, int factor )
    {
        if ( factor == 411776 ) {
            return v;
        }
        // Rounds an angle to the nearest direction index by adding half a turn before dividing
        // down, so negative angles round the same way; with 8 directions, angle 60000 gives
        // (480000 + 205888) / 411776 = 1, so it maps to 51472.
        return scaleTo( BaseCanvas.floorDiv( BaseCanvas.wrapAngle( v ) * factor
            + 205888, 411776 ), factor );
    }

    /**
     * Converts a direction index of this kind into an angle; fromLocal snaps an angle to this
     * kind's directions.
     */
    public final int toLocal( int v )
    {
        return scaleTo( v, kind.directions );
    }

    public final int fromLocal( int v )
    {
        return scaleFrom( v, kind.directions );
    }

    /**
     * Moves step directions onward from angle; when the angle lies just below its nearest
     * direction, the first step only reaches that direction. With 8 directions and step 1, angle
     * 60000 gives 102944 and angle 40000 gives 51472. A kind with 411776 directions steps by raw
     * angle units.
     */
    public final int stepForward( int angle, int step )
    {
        if ( kind.directions == 411776 ) {
            return BaseCanvas.wrapAngle( angle + step );
        }
        int wrapped = BaseCanvas.wrapAngle( angle );
        int index = BaseCanvas.floorDiv( wrapped * kind.directions + 205888, 411776 );
        int sign = BaseCanvas.wrapAngle( toLocal( index ) - wrapped );
        if ( sign > 0 ) {
            step--;
        }
        return toLocal( index + step );
    }

    /**
     * Mirror of stepForward: when the angle lies just above its nearest direction, the first step
     * backward only reaches it.
     */
    public final int stepBack( int angle, int step )
    {
        if ( kind.directions == 411776 ) {
            return BaseCanvas.wrapAngle( angle - step );
        }
        int wrapped = BaseCanvas.wrapAngle( angle );
        int index = BaseCanvas.floorDiv( wrapped * kind.directions + 205888, 411776 );
        int sign = BaseCanvas.wrapAngle( toLocal( index ) - wrapped );
        if ( sign < 0 ) {
            step--;
        }
        return toLocal( index - step );
    }

    /**
     * Aims from the origin, not the drawn point; in this method and in setHeading, flags is the
     * parameter, where bit 1 sets the target heading and bit 0 the heading itself.
     */
    public final void moveToPoint( int[] target, byte flags )
    {
        BaseCanvas.computeTarget( target[ 0 ] - originX,
                target[ 1 ] - originY );
        setHeading( ( BaseCanvas.targetAngle ), flags );
    }

    public final void moveToPointXY( int x, int y, int z, byte flags )
    {
        BaseCanvas.computeTarget( x - originX,
                y - originY );
        setHeading( BaseCanvas.targetAngle, flags );
    }

    /**
     * Ignores 1 << 31. With trait bit 12 the facing column is the angle scaled down; otherwise it
     * is rounded to the nearest facing and wrapped. For 4 facings, angle 380000 gives column 3 or
     * column 0 respectively.
     */
    public final void setHeading( int angle, byte flags )
    {
        if ( angle == ( 1 << 31 ) ) {
            return;
        }
        angle = BaseCanvas.wrapAngle( angle );
        if ( ( flags & ( 1 << 1 ) ) != 0 ) {
            targetHeading = angle;
        }
        if ( ( flags & ( 1 << 0 ) ) != 0 ) {
            heading = angle;
            if ( kind.facings != 0 ) {
                if ( ( kind.traits & 1 << 12 ) != 0 ) {
                    frame = ( byte) ( angle * kind.facings / 411776 );
                }
                else {
                    frame = ( byte) ( ( angle * kind.facings
                            + 205888 )
                            / 411776 % kind.facings );
                }
            }
        }
    }

    /**
     * Turns toward targetHeading by rate * amount / 1000, with rate per second and amount in ms,
     * along the direction given by the sign of the wrapped difference, without overshooting. A
     * rate of 102944 over 100 ms turns 10294. Rate 0 never turns; Integer.MAX_VALUE snaps.
     */
    public final void updateTurn( int amount )
    {
        int turnSpeed;
        if ( ( turnSpeed = getTurnRate() ) == 0 ) {
            return;
        }
        if ( heading == targetHeading ) {
            return;
        }
        if ( turnSpeed == Integer.MAX_VALUE ) {
            setHeading( targetHeading, ( byte) 1 );
            return;
        }
        int step = turnSpeed * amount / 1000;
        int sign = BaseCanvas.wrapAngle( targetHeading - heading );
        if ( sign < 0 ) {
            step = -( step );
        }
        if ( ( sign > 0 && step > sign )
                || ( sign < 0 && step < sign ) ) {
            step = sign;
        }
        setHeading( heading + ( step ), ( byte) 1 );
    }

    /**
     * The speed field wins whenever flag bit 29 is clear; with it set, the special actor uses
     * player stat 0 and others the kind's speed.
     */
    public final int getSpeed()
    {
        int val = kind.speed;
        if ( isSpecial() ) {
            val = GameScreen.current.playerStat( 0 );
        }
        if ( ( flags & 1 << 29 ) == 0 ) {
            val = speed;
        }
        return val;
    }

    public final int getBaseSpeed()
    {
        int val = kind.speed;
        if ( isSpecial() ) {
            val = GameScreen.current.playerStat( 0 );
        }
        return val;
    }

    public final int getTurnRate()
    {
        if ( !isSpecial() ) {
            return ( kind.turnRate );
        }
        return GameScreen.current.playerStat( 1 );
    }

    /**
     * Ids 0 to 3 give origin, destination, screen and drawn positions. Ids 4 to 7 project the
     * drawn point to screen with z zeroed (4 and 6), kept (5) or negated (7), or return the fixed
     * offsets while flag bit 24 is set; these ids leave out[2] unwritten.
     */
    public final void getPosition( int[] out, int id )
    {
        switch ( id ) {
            case 0 :
                out[ 0 ] = originX;
                out[ 1 ] = originY;
                out[ 2 ] = originZ;
                break;
            case 1 :
                out[ 0 ] = posX;
                out[ 1 ] = posY;
                out[ 2 ] = posZ;
                break;
            case 2 :
                out[ 0 ] = screenX;
                out[ 1 ] = screenY;
                out[ 2 ] = screenZ;
                break;
            case 3 :
                out[ 0 ] = drawX;
                out[ 1 ] = drawY;
                out[ 2 ] = drawZ;
                break;
            case 4 :
            case 5 :
            case 6 :
            case 7 :
                if ( ( flags & 1 << 24 ) != 0 ) {
                    out[ 0 ] = offsetX;
                    out[ 1 ] = offsetY;
                }
                else {
                    getPosition( scratchC, 3 );
                    if ( id == 4 ) {
                        scratchC[ 2 ] = 0;
                    }
                    else if ( id == 6 ) {
                        scratchC[ 2 ] = 0;
                    }
                    else if ( id == 7 ) {
                        scratchC[ 2 ] = -scratchC[ 2 ];
                    }
                    out[ 0 ] = GameScreen.toScreenX( scratchC );
                    out[ 1 ] = GameScreen.toScreenY( scratchC );
                }
                break;
        }
    }

    public final void setPosition( int[] pos )
    {
        setPositionXYZ( pos[ 0 ], pos[ 1 ], pos[ 2 ] );
    }

    /**
     * Puts the actor at rest at the point: origin and destination coincide and any move or
     * followed target is cancelled.
     */
    public final void setPositionXYZ( int x, int y, int z )
    {
        originX = posX = x;
        originY = posY = y;
        originZ = posZ = z;
        pathIndex = -1;
        moveDone = 0;
        moveTotal = 0;
        speed = 0;
        updateScreenPos();
    }

    public final void moveBy( int[] offset )
    {
        moveByXYZ( offset[ 0 ], offset[ 1 ], offset[ 2 ] );
    }

    /**
     * The offset is applied to the origin and the result starts a move, so it has no effect while
     * isActive is false.
     */
    public final void moveByXYZ( int dx, int dy, int dz )
    {
        teleportXYZ( originX + dx,
                originY + dy,
                originZ + dz );
    }

    public final void teleport( int[] pos )
    {
        teleportXYZ( pos[ 0 ], pos[ 1 ], pos[ 2 ] );
    }

    /**
     * Starts a straight move from the origin to (x, y, z) at the kind's speed, aiming the turn
     * target at it; refused while moving unless flag bit 29 is set.
     */
    public final void teleportXYZ( int x, int y, int z )
    {
        if ( !isActive() ) {
            return;
        }
        int dist = BaseCanvas.approxHypot(
                BaseCanvas.approxHypot( x - originX,
                y - originY ),
                z - originZ );
        moveToPointXY( x, y, z, ( byte) 2 );
        speed = kind.speed;
        moveLimit = dist;
        moveDone = 0;
        moveTotal = dist;
        posX = x;
        posY = y;
        posZ = z;
    }

    /**
     * Starts a free-direction move (moveTotal 0) along heading, ending after limit distance;
     * refused like teleportXYZ.
     */
    public final void setMoveTarget( int heading, int limit )
    {
        if ( !isActive() ) {
            return;
        }
        setHeading( heading, ( byte) 2 );
        speed = kind.speed;
        moveLimit = limit;
        moveDone = 0;
        moveTotal = 0;
    }

    public final void moveTowardPoint( int[] point, int limit )
    {
        BaseCanvas.computeTarget( point[ 0 ] - originX,
                point[ 1 ] - originY );
        setMoveTarget( BaseCanvas.targetAngle, limit );
    }

    /**
     * Starts chasing the actor with that slot; followTarget then re-aims the destination on every
     * tick.
     */
    public final void setTargetObject( int actorId )
    {
        if ( !isActive() ) {
            return;
        }
        speed = kind.speed;
        pathIndex    = actorId;
        moveDone = 0;
    }

    /**
     * Stops a running move at the current drawn point; with flag bit 2 set the actor is killed as
     * well.
     */
    public final void snapToPath()
    {
        if ( isMovingNow() ) {
            getPosition( scratchD, 3 );
            setPosition( scratchD );
            if ( ( flags & 1 << 2 ) != 0 ) {
                kill();
            }
        }
    }

    /**
     * Moves the destination to the followed actor's drawn point while the origin and moveDone
     * stay, and resets the length to the planar distance from the origin. A missing actor leaves
     * the old destination.
     */
    public final void followTarget()
    {
        if ( pathIndex == -1 ) {
            return;
        }
        Actor tgt;
        if ( ( tgt = GameScreen.current.findNodeById(
                pathIndex ) ) == null ) {
            return;
        }
        tgt.getPosition( scratchD, 3 );
        posX = scratchD[ 0 ];
        posY = scratchD[ 1 ];
        posZ = scratchD[ 2 ];
        int dist = BaseCanvas.approxHypot( posX - originX,
                posY - originY );
        moveToPointXY( posX, posY, posZ, ( byte) 2 );
        moveLimit = dist;
        moveTotal = dist;
    }

    /**
     * Moves getSpeed * dt / 1000, so speed 200 over 50 ms moves 10. Type 27 carries the player
     * along with it at the anchor offset.
     */
    public final void advance( int dt )
    {
        if ( isMovingNow() ) {
            moveAlong( ( getSpeed() * dt ) / 1000 );
            if ( ( kind.typeId == 27 ) ) {
                getPosition( scratchD, 3 );
                scratchD[ 0 ] += GameScreen.anchorOffsetX( 0, 1 );
                scratchD[ 1 ] += GameScreen.anchorOffsetY( 0, 1 );
                GameScreen.current.player.setPosition( scratchD );
            }
        }
    }

    public final void addMoveDistance( int dist )
    {
        moveDone += dist;
        updateScreenPos();
    }

    /**
     * Shifts both ends of the move by the same vector, so free steps move the actor while the
     * interpolation stays at its end.
     */
    public final void shift( int travelled, int dx, int dy )
    {
        originX += dx;
        originY += dy;
        posX += dx;
        posY += dy;
        moveDone += travelled;
        updateScreenPos();
    }

    /**
     * Straight moves (moveTotal not 0) just add distance, clamp to the limit, and stop on
     * collision or at the limit. Free moves step in the heading snapped to the kind's directions
     * and search for a side direction when blocked.
     */
    public final void moveAlong( int movementDir )
    {
        if ( movementDir == 0 ) {
            return;
        }
        int dirLocal = fromLocal( heading );
        int limit = moveLimit;
        if ( ( flags & 1 << 29 ) != 0 ) {
            limit = Integer.MAX_VALUE;
        }
        if ( moveTotal == 0 ) {
            byte hint = 0;
            if ( dirLocal == lastHeading ) {
                hint = turnDir;
            }
            boolean moved = false;
            int range = 0;
            // Flag bit 28 lets it try up to steerSteps directions on each side. With steerSteps 2
            // and no turn hint the order is straight, +1, -1, +2, -2; with hint 1 it is straight,
            // +1, +2, -1, -2.
            if ( ( flags & 1 << 28 ) != 0 ) {
                range = kind.steerSteps;
            }
            // try the wanted direction first, then alternate sides around it
            for ( int attempt = 0; attempt < 1 + range * 2; attempt++ ) {
                int tryDir = dirLocal;
                if ( attempt != 0 ) {
                    if ( hint == 0 ) {
                        if ( ( attempt & 1 ) == 1 ) {
                            tryDir = stepForward( tryDir, ( attempt + 1 ) / 2 );
                        }
                        else {
                            tryDir = stepBack( tryDir, ( attempt + 1 ) / 2 );
                        }
                    }
                    else if ( hint == 1 ) {
                        if ( attempt < 1 + kind.steerSteps ) {
                            tryDir = stepForward( tryDir, attempt );
                        }
                        else {
                            tryDir = stepBack( tryDir, attempt - kind.steerSteps );
                        }
                    }
                    else if ( hint == 2 ) {
                        if ( attempt < 1 + kind.steerSteps ) {
                            tryDir = stepBack( tryDir, attempt );
                        }
                        else {
                            tryDir = stepForward( tryDir, attempt - kind.steerSteps );
                        }
                    }
                }
                int step = movementDir;
                // Type 0 steps are capped at 9/10 of the tile diagonal, so one step never spans a
                // full tile diagonal.
                if ( kind.typeId == 0 ) {
                    int apothem = BaseCanvas.approxHypot( GameScreen.current.tileWidth,
                                                      GameScreen.current.tileHeight );
                    int squeeze = apothem * 9 / 10;
                    if ( step > squeeze ) {
                        step = squeeze;
                    }
                }
                BaseCanvas.computeTargetVector( tryDir, step );
                // The step is taken first and undone if it collides, so the next direction is
                // tried from the same place.
                shift( step, BaseCanvas.targetDx, BaseCanvas.targetDy );
                if ( GameScreen.current.collides( this ) ) {
                    shift( -step, -BaseCanvas.targetDx, -BaseCanvas.targetDy );
                    continue;
                }

                moved = true;
                lastHeading = dirLocal;
                {
                    int j = BaseCanvas.wrapAngle( tryDir - dirLocal );
                    turnDir = 0;
                    if ( ( j ) > 0 ) {
                        turnDir = 1;
                    }
                    if ( ( j ) < 0 ) {
                        turnDir = 2;
                    }
                }
                if ( limit != Integer.MAX_VALUE && moveDone >= limit ) {
                    snapToPath();
                }
                break;
            }
            // When every direction is blocked, the move stops and the actor returns to state 0.
            if ( !moved ) {
                snapToPath();
                setState( ( byte) 0 );
            }
            return;
        }
        if ( limit != Integer.MAX_VALUE && moveDone + movementDir > limit ) {
            movementDir = limit - moveDone;
        }
        addMoveDistance( movementDir );
        if ( GameScreen.current.collides( this ) ) {
            addMoveDistance( -movementDir );
            snapToPath();
            return;
        }

        if ( limit != Integer.MAX_VALUE && moveDone >= limit ) {
            snapToPath();
        }
    }

    /**
     * Interpolates the drawn point from the move's progress, adds a jump arc when flag bit 26 is
     * set, and then derives the screen point.
     */
    private void updateScreenPos()
    {
        drawX = BaseCanvas.lerp( originX, posX, 0, moveTotal, moveDone );
        drawY = BaseCanvas.lerp( originY, posY, 0, moveTotal, moveDone );
        drawZ = BaseCanvas.lerp( originZ, posZ, 0, moveTotal, moveDone );
        // jump arc on top of the straight path
        if ( ( flags & 1 << 26 ) != 0 && moveTotal != 0 ) {
            if ( originX != posX || originY != posY ) {
                // The arc adds arcHeight / 2 * done * (total - done) / total, zero at both ends;
                // total 100 and arcHeight 4 give 50 at the midpoint. The long arithmetic keeps the
                // product of three ints from overflowing.
                long midRatio = ( long) moveDone * kind.arcHeight / 2;
                long midDenom = moveTotal;
                long mid = midRatio * ( midDenom - moveDone ) / midDenom;
                drawZ += ( int) ( mid );
            }
        }
        boolean useDepth = ( flags & 1 << 25 ) == 0;
        screenX = useDepth
                ? drawX
                : ( ( GameScreen.current ).mapX(
                        drawX ) );
        screenY = useDepth
                ? drawY
                : ( ( GameScreen.current ).mapY(
                        drawY ) );
        screenZ = drawZ;
    }

    public final boolean hasAnim( byte stateIdx )
    {
        if ( kind.animations != null
                && stateIdx >= 0
                && stateIdx < kind.animations.length
                && kind.animations[ stateIdx ] != null ) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing for the current state or a state without animation. The old state's leave masks
     * and the new state's enter masks are applied from kind.stateTable, each setting bits and then
     * clearing bits, so a bit in both masks ends up cleared.
     */
    public final void setState( byte stateId )
    {
        if ( state == stateId || !hasAnim( stateId ) ) {
            return;
        }
        int[] stateFlags = kind.stateTable;
        if ( state >= 0 && state < kind.animations.length ) {
            flags |= stateFlags[ kind.leaveSetOffset + state ];
            flags &= ~stateFlags[ kind.leaveClearOffset + state ];
        }
        state = stateId;
        frameIndex = 0;
        // The frame count comes from the current facing column of the new state.
        frameCount = ( byte) kind.animations[ state ][ frame ].length;
        stateTime = 0;
        stateDuration = stateFlags[ kind.durationOffset + state ];
        stateElapsed = 0;
        if ( state >= 0 && state < kind.animations.length ) {
            flags |= stateFlags[ kind.enterSetOffset + state ];
            flags &= ~stateFlags[ kind.enterClearOffset + state ];
        }
    }

    /**
     * Frame i ends at duration * (i + 1) / count, so 400 ms over 4 frames switches at 100, 200,
     * 300 and 400; one call advances at most one frame. When the cycle wraps, flag bit 0 returns
     * to state 0 and flag bit 1 kills the actor.
     */
    public final void advanceFrame( int dt )
    {
        if ( frameCount == 0 || stateDuration == Integer.MAX_VALUE ) {
            return;
        }
        stateTime += dt;
        stateElapsed += dt;
        int next = stateDuration * ( frameIndex + 1 ) / frameCount;
        if ( stateTime >= next ) {
            frameIndex = ( byte) ( ( frameIndex + 1 ) % frameCount );
            stateTime = stateDuration * frameIndex / frameCount;
            if ( frameIndex == 0 ) {
                if ( ( flags & 1 ) != 0 ) {
                    setState( ( byte) 0 );
                }
                if ( ( flags & 1 << 1 ) != 0 ) {
                    kill();
                }
            }
        }
    }

    /**
     * False in states 2 and 3; the other state checks build on it.
     */
    public final boolean isMoving()
    {
        return state != 2 && state != 3;
    }

    public final boolean isIdleNow()
    {
        return isMoving() && getSpeed() == 0;
    }

    public final boolean isMovingNow()
    {
        return isMoving() && getSpeed() != 0;
    }

    /**
     * True when flag bit 29 is set or no move is running; teleportXYZ, setMoveTarget and
     * setTargetObject check it.
     */
    public final boolean isActive()
    {
        return ( flags & 1 << 29 ) != 0 || !isMovingNow();
    }

    /**
     * Needs a state other than 2 or 3, a non-zero behaviour, and flag bit 8 clear.
     */
    public final boolean canAct()
    {
        return isMoving() && kind.behavior != 0 && ( flags & 1 << 8 ) == 0;
    }

    /**
     * Flag bit 14 blocks the attack half of tickMove outright and bit 10 blocks it while moving;
     * canAttack does the same with bits 15 and 11 for move-triggered actions.
     */
    public final boolean canMove()
    {
        return ( flags & 1 << 14 ) == 0
               && ( ( flags & 1 << 10 ) == 0 || !isMovingNow() );
    }

    public final boolean canAttack()
    {
        return ( flags & 1 << 15 ) == 0
               && ( ( flags & 1 << 11 ) == 0 || !isMovingNow() );
    }

    /**
     * Kinds with trait bits 0 and 2 both set take their speed, turn rate and shot power from
     * player stats.
     */
    public final boolean isSpecial()
    {
        return ( kind.traits & 5 ) == 5;
    }

    public final boolean isWalking()
    {
        return mode == 1;
    }

    /**
     * From mode 2 it starts a move 1 << 24 below the current point. From mode 0 it snaps the
     * heading to the nearest of four directions, offset by angleOffset, records the screen point,
     * and moves to height -(1 << 24) at jump speed. Modes 1 and 3 are left as they are.
     */
    public final void enterWalk()
    {
        switch ( mode ) {
            case 2 :
                getPosition( scratchD, 3 );
                teleportXYZ( scratchD[ 0 ],
                        scratchD[ 1 ],
                        scratchD[ 2 ] - ( 1 << 24 ) );
                mode = 1;
                break;
            case 1 :
            case 3 :
                break;
            default :
                setHeading( scaleFrom(
                        heading + GameScreen.current.angleOffset, 4 )
                        - GameScreen.current.angleOffset,
                        ( byte) 3 );
                dirty = true;
                mode   = 1;
                getPosition( scratchD, 3 );
                lastScreenX  = GameScreen.toScreenX( scratchD );
                lastScreenY  = GameScreen.toScreenY( scratchD );
                scratchD[ 2 ] = -( 1 << 24 );
                teleport( scratchD );
                speed = kind.jumpSpeed;
                flags &= ~( 1 << 17 );
                // Clearing bits 17 and 29 makes getSpeed use the speed field and makes new moves
                // wait until this one stops.
                flags &= ~( 1 << 29 );
                break;
        }
    }

    /**
     * From mode 0 or 3 it records the ground screen point and starts a move to height 0 at jump
     * speed; updateIdle returns the actor to mode 0 when that move stops.
     */
    public final void enterIdle()
    {
        if ( mode == 0 || mode == 3 ) {
            mode = 2;
            getPosition( scratchD, 3 );
            scratchD[ 2 ] = 0;
            lastScreenX = GameScreen.toScreenX( scratchD );
            lastScreenY = GameScreen.toScreenY( scratchD );
            teleport( scratchD );
            speed = kind.jumpSpeed;
            flags &= ~( 1 << 17 );
            flags &= ~( 1 << 29 );
        }
    }

    public final void updateIdle()
    {
        switch ( mode ) {
            case 1 :
                // Mode 1 holds until paintPart has cleared dirty; then the actor stops in mode 3,
                // with bit 16 set when it is already dead.
                if ( !dirty ) {
                    mode = 3;
                    snapToPath();
                    if ( ( flags & 1 << 23 ) != 0 ) {
                        flags |= 1 << 16;
                    }
                }
                break;
            case 2 :
                if ( !isMovingNow() ) {
                    mode = 0;
                }
                break;
        }
    }

    /**
     * Returns true outside modes 1 to 3, or while probeY is within one sprite height of the
     * recorded screen y; paintPart clears dirty only when this returns false.
     */
    public final boolean isBlocked( byte resourceType, byte spriteIndex, int probeX, int probeY )
    {
        if ( mode != 1 && mode != 2 && mode != 3 ) {
            return true;
        }
        if ( Math.abs( lastScreenY - probeY ) < GameScreen.current.spriteHeight( resourceType, spriteIndex ) ) {
            return true;
        }
        return false;
    }
}
