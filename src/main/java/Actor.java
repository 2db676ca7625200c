import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game objects: the hero (also the walking figure of the menu scene), what a level map places
 * (pickups, clue spots, the store, the exit, enemies and hazards), thrown snails, platforms and
 * effects. Positions and sizes are 8.8 fixed point in tiles: 256 is one 16 px tile.
 */
public final class Actor
{
    /**
     * What an actor is. The hero is kind 2 and a thrown snail kind 7, the values that
     * GameMidlet.checkPlatformContacts tests.
     */
    public static final int KIND_HERO = 2;
    public static final int KIND_OBJECT = 3;
    public static final int KIND_PLATFORM = 4;
    public static final int KIND_EFFECT = 5;
    public static final int KIND_SNAIL = 7;
    /**
     * Object kinds, the attribute of a type-253 map cell. 0 to 5 are the shop items, 6 to 11 are
     * counted as they spawn, 12 is the clue spot and 15 the exit.
     */
    public static final int FOOD = 0;
    public static final int POWER = 1;
    public static final int SPEED = 2;
    public static final int LIFE = 3;
    public static final int JUMP = 4;
    public static final int SNAILS = 5;
    public static final int COIN = 6;
    public static final int GOLD_COIN = 7;
    public static final int STAR = 11;
    public static final int CLUE = 12;
    public static final int STORE = 13;
    public static final int SNAIL = 14;
    public static final int EXIT = 15;
    public static final int BEETLE = 16;
    public static final int BIRD = 17;
    public static final int EGG = 18;
    public static final int HEDGEHOG = 19;
    public static final int SPIDER = 20;
    public static final int TRASH = 21;
    /**
     * Platform types, the low four bits of a type-254 cell's attribute. The high four bits are the
     * distance a moving platform travels, in tiles.
     */
    public static final int PLATFORM_HORIZONTAL = 0;
    public static final int PLATFORM_VERTICAL = 1;
    public static final int PLATFORM_TRAMPOLINE = 2;
    public static final int PLATFORM_BLOCK = 3;
    /**
     * Values of GameMidlet.getTileCollision: 0 is air.
     */
    public static final int CELL_SOLID = 1;
    public static final int CELL_LEDGE = 2;
    public static final int CELL_WATER = 3;

    /**
     * Frames of the icon sheet (20) for each object kind: the shop items, the counted kinds, the
     * lives icon (3), the token icon (11) and the snail ammo icon (14).
     */
    public static final int[] iconFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        11, 0, 0, 12 };
    private static final int[] prices = new int[] { 15, 60, 25, 80, 40, 20 };
    /**
     * Per object kind 0 to 21: sprite sheet (its animation is the sheet id plus 13), first
     * animation frame, width and height in pixels, and the points it gives.
     */
    private static final byte[] objectSheets = new byte[] { 11, 11, 11, 11, 11, 11, 12, 12, 12,
        12, 12, 12, 18, 22, 19, 18, 13, 14, 14, 15, 16, 19 };
    private static final byte[] objectAnimStarts = new byte[] { 0, 1, 2, 3, 4, 5, 0, 2, 4, 5, 6,
        7, 0, 0, 0, 1, 0, 0, 2, 0, 0, 1 };
    private static final byte[] objectWidths = new byte[] { 12, 12, 12, 12, 12, 12, 10, 10, 10,
        10, 10, 12, 12, 32, 8, 16, 14, 14, 6, 14, 12, 10 };
    private static final byte[] objectHeights = new byte[] { 12, 12, 12, 12, 12, 12, 10, 10, 10,
        10, 10, 12, 14, 32, 8, 32, 10, 10, 8, 10, 12, 8 };
    private static final short[] objectPoints = new short[] { 50, 100, 100, 100, 100, 50, 10, 50,
        100, 250, 500, 200, 0, 0, 0, 0, 200, 300, 0, 400, 500, 0 };
    /**
     * The gap between a landing actor's bottom and the platform's top, set by
     * GameMidlet.checkPlatformContacts.
     */
    public static int landingOffset;

    private static final int GRAVITY = 24;
    private static final int MAX_FALL = 200;
    private static final int WALK = 48;
    private static final int WALK_FAST = 80;
    private static final int WALK_SLOW = 20;
    private static final int DEMO_WALK = 64;
    private static final int JUMP_SPEED = 180;
    private static final int JUMP_SPEED_HIGH = 230;
    private static final int TRAMPOLINE_SPEED = 300;
    private static final int STOMP_BOUNCE = 120;
    private static final int SNAIL_SPEED = 64;

    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean facingLeft;
    public int kind;
    public int typeId;
    public int flags;

    private boolean active;
    private int velX;
    private int velY;
    private boolean onGround;
    private int homeX;
    private int homeY;
    private int range;
    private int timer;
    private int hits;
    private int attribute;
    private int contactValue;
    private boolean carrying;
    private int animId;
    private int animFrame;
    private int animTime;

    private int health;
    private boolean dead;
    private int airDir;
    private int stepY;
    private int invulnerable;
    private int speedTimer;
    private int slowTimer;
    private int dropTimer;
    private boolean highJump;
    private boolean canRoll;
    private boolean rolling;
    private boolean atStore;
    private boolean onExit;

    public static final int getPrice( int id )
    {
        return prices[id];
    }

    /**
     * Makes the walking figure: the hero of a level, or the figure of the menu scene, standing in
     * the given cell.
     */
    public final void placeAt( int col, int row )
    {
        kind = KIND_HERO;
        active = true;
        width = 192;
        height = 224;
        posX = col << 8;
        posY = ( row << 8 ) + 256 - height;
        setAnim( 23, 0 );
    }

    public final void resetState( int maxHealth )
    {
        health = maxHealth;
        dead = false;
        velX = 0;
        velY = 0;
        airDir = 0;
        invulnerable = 0;
        speedTimer = 0;
        slowTimer = 0;
        dropTimer = 0;
        highJump = false;
        canRoll = false;
        rolling = false;
        onExit = false;
    }

    public final void initObject( int col, int row, byte id, int attr )
    {
        kind = id == SNAIL ? KIND_SNAIL : KIND_OBJECT;
        typeId = id;
        attribute = attr;
        active = true;
        width = GameMidlet.toFixedPoint( objectWidths[id] );
        height = GameMidlet.toFixedPoint( objectHeights[id] );
        // Centred on the cell's bottom, so things stand on the ground below them.
        posX = ( col << 8 ) + ( 256 - width >> 1 );
        posY = ( row << 8 ) + 256 - height;
        homeX = posX;
        homeY = posY;
        velX = id == BEETLE || id == HEDGEHOG ? -12 : id == BIRD ? -24 : 0;
        velY = 0;
        hits = 0;
        timer = id == SPIDER ? GameMidlet.randomInt( 10, 40 ) : 0;
        setAnim( objectSheets[id] + 13, objectAnimStarts[id] );
    }

    public final void initPlatform( int col, int row, byte attr )
    {
        kind = KIND_PLATFORM;
        typeId = attr & 15;
        range = ( attr >> 4 & 15 ) << 8;
        active = true;
        posX = col << 8;
        posY = row << 8;
        width = 512;
        height = 128;
        flags = 1 | 4;
        contactValue = 0;
        velX = 0;
        velY = 0;
        if ( typeId == PLATFORM_HORIZONTAL )
        {
            velX = 16;
        }
        else if ( typeId == PLATFORM_VERTICAL )
        {
            velY = -16;
        }
        else if ( typeId == PLATFORM_TRAMPOLINE )
        {
            width = 256;
            posY += 128;
        }
        else
        {
            // A block stops walkers (contact value 1) and breaks when a snail hits it (flag 8).
            width = 256;
            height = 256;
            flags = 1 | 4 | 8;
            contactValue = 1;
        }
        homeX = posX;
        homeY = posY;
        setAnim( 30, typeId == PLATFORM_TRAMPOLINE ? 1 : typeId == PLATFORM_BLOCK ? 3 : 0 );
    }

    public final void initEffect( int x, int y, byte start, int lifetime, int rise )
    {
        kind = KIND_EFFECT;
        active = true;
        posX = x;
        posY = y;
        width = 0;
        height = 0;
        timer = lifetime;
        velY = rise;
        setAnim( 34, start );
    }

    public final boolean isActive()
    {
        return active;
    }

    public final int getCenterX()
    {
        return posX + ( width >> 1 );
    }

    public final int getCenterY()
    {
        return posY + ( height >> 1 );
    }

    public final int getTop()
    {
        return posY;
    }

    public final int getContactValue()
    {
        return contactValue;
    }

    public final boolean intersects( Actor other )
    {
        return active && other.active && other != this
                && GameMidlet.rectOverlap( posX, posY, width, height, other.posX, other.posY,
                        other.width, other.height );
    }

    public final boolean isNear( int x, int y )
    {
        return active && Math.abs( x - getCenterX() ) <= 2048 + width
                && Math.abs( y - getCenterY() ) <= 2816 + height;
    }

    // ---------------------------------------------------------------- animation and drawing

    private final void setAnim( int id, int start )
    {
        if ( animId != id || animFrame != start )
        {
            animId = id;
            animFrame = start;
            animTime = 0;
        }
    }

    /**
     * Switches to another sequence only when the frame shown is not already part of it.
     */
    private final void playSequence( int start, int length )
    {
        if ( animFrame < start || animFrame >= start + length )
        {
            setAnim( animId, start );
        }
    }

    private final void tickAnim()
    {
        // Each animation frame holds a time in ticks and two data bytes: the sprite frame and the
        // animation frame that follows.
        int index = GameMidlet.ensureAnimLoaded( animId );
        if ( ++animTime >= GameMidlet.getAnimFrameTime( index, animFrame ) )
        {
            animTime = 0;
            animFrame = GameMidlet.getAnimFrameData( index, animFrame, 1 );
        }
    }

    /**
     * Sprites are drawn from their bottom centre, which is where each frame's hot spot sits. An
     * effect has no size, so it is drawn at its position, the centre of its frames.
     */
    private final void drawSprite( Graphics graphics, int transform )
    {
        int frame = GameMidlet.getAnimFrameData( GameMidlet.ensureAnimLoaded( animId ),
                animFrame, 0 );
        GameMidlet.drawSpriteRegion( GameMidlet.ensureSheetLoaded( animId - 13 ), graphics,
                frame, GameMidlet.pixelsFromTilesX( getCenterX() ),
                GameMidlet.pixelsFromTilesY( posY + height ), transform );
    }

    public final void paintHero( Graphics graphics )
    {
        // While the hero cannot be hurt he blinks.
        if ( ( invulnerable & 2 ) == 0 )
        {
            drawSprite( graphics, facingLeft ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE );
        }
    }

    public final void paintStatic( Graphics graphics )
    {
        if ( active )
        {
            drawSprite( graphics, Sprite.TRANS_NONE );
        }
    }

    public final void paint( Graphics graphics )
    {
        if ( !active )
        {
            return;
        }
        if ( typeId == SPIDER )
        {
            // The web runs from the spider's home up to the top of the cell it hangs from.
            graphics.setColor( 0xffffff );
            int x = GameMidlet.pixelsFromTilesX( getCenterX() );
            graphics.drawLine( x, GameMidlet.pixelsFromTilesY( GameMidlet.alignDown256( homeY ) ),
                    x, GameMidlet.pixelsFromTilesY( posY ) );
        }
        drawSprite( graphics, velX > 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE );
    }

    // ---------------------------------------------------------------- the map

    private static final int cellAt( int col, int row )
    {
        if ( col < 0 || col >= GameMidlet.getMapWidth() )
        {
            return CELL_SOLID;
        }
        if ( row < 0 || row >= GameMidlet.getMapHeight() )
        {
            return 0;
        }
        return GameMidlet.getTileCollision( col, row );
    }

    /**
     * Moves across and stops at solid cells. Returns true when a wall stopped the move.
     */
    private final boolean moveX( int dx )
    {
        posX += dx;
        int col = dx > 0 ? posX + width - 1 >> 8 : posX >> 8;
        for ( int row = posY >> 8; row <= posY + height - 1 >> 8; ++row )
        {
            if ( dx != 0 && cellAt( col, row ) == CELL_SOLID )
            {
                posX = dx > 0 ? ( col << 8 ) - width : col + 1 << 8;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves up or down. Solid cells stop both ways; a ledge stops a fall that starts above it,
     * unless the actor is dropping through.
     */
    private final void moveY( int dy )
    {
        int oldBottom = posY + height - 1;
        posY += dy;
        onGround = false;
        if ( dy > 0 )
        {
            int row = posY + height - 1 >> 8;
            for ( int col = posX >> 8; col <= posX + width - 1 >> 8; ++col )
            {
                int cell = cellAt( col, row );
                if ( cell == CELL_SOLID
                        || ( cell == CELL_LEDGE && dropTimer == 0 && oldBottom >> 8 < row ) )
                {
                    posY = ( row << 8 ) - height;
                    velY = 0;
                    onGround = true;
                    return;
                }
            }
        }
        else if ( dy < 0 )
        {
            int row = posY >> 8;
            for ( int col = posX >> 8; col <= posX + width - 1 >> 8; ++col )
            {
                if ( cellAt( col, row ) == CELL_SOLID )
                {
                    posY = row + 1 << 8;
                    velY = 0;
                    return;
                }
            }
        }
    }

    private final void fall()
    {
        velY = Math.min( velY + GRAVITY, MAX_FALL );
        moveY( velY );
    }

    private final boolean isOnLedge()
    {
        int row = posY + height >> 8;
        return onGround && cellAt( getCenterX() >> 8, row ) == CELL_LEDGE;
    }

    // ---------------------------------------------------------------- the menu figure

    /**
     * The figure of the menu scene walks toward GameMidlet.focusX and jumps up a step that stops
     * it.
     */
    public final void updateDemo()
    {
        int dx = GameMidlet.focusX - posX;
        if ( Math.abs( dx ) <= DEMO_WALK )
        {
            velX = dx;
        }
        else
        {
            velX = dx > 0 ? DEMO_WALK : -DEMO_WALK;
            facingLeft = dx < 0;
        }
        if ( moveX( velX ) && onGround )
        {
            velY = -JUMP_SPEED;
        }
        fall();
        animateWalker( velX != 0 && Math.abs( dx ) > DEMO_WALK );
    }

    private final void animateWalker( boolean walking )
    {
        if ( rolling )
        {
            playSequence( 4, 1 );
        }
        else if ( invulnerable > 8 )
        {
            playSequence( 5, 1 );
        }
        else if ( !onGround )
        {
            playSequence( 3, 1 );
        }
        else if ( walking )
        {
            playSequence( 1, 2 );
        }
        else
        {
            playSequence( 0, 1 );
        }
        tickAnim();
    }

    // ---------------------------------------------------------------- the hero

    private static final void playSound( int id )
    {
        GameMidlet.playMusicOnce( GameMidlet.ensureMusicLoaded( id ) );
    }

    public final void handleKey( int bits )
    {
        if ( dead )
        {
            return;
        }
        if ( ( bits & ( GameCanvas.BIT_UP | GameCanvas.BIT_UP_LEFT | GameCanvas.BIT_UP_RIGHT ) ) != 0
                && onGround )
        {
            velY = -( highJump ? JUMP_SPEED_HIGH : JUMP_SPEED );
            onGround = false;
            airDir = ( bits & GameCanvas.BIT_UP_LEFT ) != 0 ? -1
                    : ( bits & GameCanvas.BIT_UP_RIGHT ) != 0 ? 1 : 0;
            if ( airDir != 0 )
            {
                facingLeft = airDir < 0;
            }
            playSound( 52 );
        }
        if ( ( bits & GameCanvas.BIT_DOWN ) != 0 && isOnLedge() )
        {
            dropTimer = 4;
        }
        if ( ( bits & GameCanvas.BIT_SELECT ) != 0 && GameMidlet.snailAmmo > 0 )
        {
            throwSnail();
        }
        if ( ( bits & GameCanvas.BIT_STAR ) != 0 && canRoll )
        {
            rolling = !rolling;
        }
        // The store opens only for a hero who jumps in front of it.
        if ( ( bits & GameCanvas.BIT_POUND ) != 0 && atStore && !onGround )
        {
            GameMidlet.openShop();
        }
    }

    private final void throwSnail()
    {
        GameMidlet.useSnailAmmo();
        Actor snail = new Actor();
        snail.initObject( 0, 0, (byte) SNAIL, 0 );
        snail.posX = getCenterX() - ( snail.width >> 1 );
        snail.posY = getCenterY() - ( snail.height >> 1 );
        snail.velX = facingLeft ? -SNAIL_SPEED : SNAIL_SPEED;
        snail.timer = 24;
        GameMidlet.addObject( snail );
        playSound( 58 );
    }

    private final int walkSpeed()
    {
        if ( slowTimer > 0 )
        {
            return WALK_SLOW;
        }
        return speedTimer > 0 ? WALK_FAST : WALK;
    }

    public final void updateHero()
    {
        if ( dead )
        {
            return;
        }
        if ( invulnerable > 0 )
        {
            --invulnerable;
        }
        if ( speedTimer > 0 )
        {
            --speedTimer;
        }
        if ( slowTimer > 0 )
        {
            --slowTimer;
        }
        if ( dropTimer > 0 )
        {
            --dropTimer;
        }
        int held = GameCanvas.keysHeld;
        int speed = walkSpeed();
        if ( onGround )
        {
            airDir = 0;
        }
        if ( invulnerable > 8 )
        {
            // Knocked back by a hurt.
            velX = facingLeft ? speed : -speed;
        }
        else if ( airDir != 0 )
        {
            velX = airDir * speed;
        }
        else if ( ( held & GameCanvas.BIT_LEFT ) != 0 )
        {
            velX = -speed;
            facingLeft = true;
        }
        else if ( ( held & GameCanvas.BIT_RIGHT ) != 0 )
        {
            velX = speed;
            facingLeft = false;
        }
        else
        {
            velX = 0;
        }
        moveX( velX );
        int oldY = posY;
        fall();
        if ( velY >= 0 && GameMidlet.checkPlatformContacts( this, velY + 32 ) )
        {
            posY += landingOffset;
            // A trampoline has set an upward speed, which the landing keeps.
            if ( velY >= 0 )
            {
                velY = 0;
                onGround = true;
            }
        }
        GameMidlet.checkCollidableCollisions( this );
        stepY = posY - oldY;
        int col = getCenterX() >> 8;
        int row = getCenterY() >> 8;
        if ( posY >> 8 >= GameMidlet.getMapHeight() || cellAt( col, row ) == CELL_WATER )
        {
            die();
            return;
        }
        atStore = false;
        GameMidlet.checkObjectCollisions( this );
        if ( dead || GameMidlet.gameState != 1 )
        {
            return;
        }
        onExit = GameMidlet.checkExit( col, row, onExit );
        animateWalker( velX != 0 );
    }

    private final void hurt()
    {
        if ( dead || invulnerable > 0 || GameMidlet.isCheatEnabled( 0 ) )
        {
            return;
        }
        playSound( 55 );
        invulnerable = 16;
        velY = -80;
        if ( --health <= 0 )
        {
            die();
        }
    }

    private final void die()
    {
        dead = true;
        playSound( 60 );
        GameMidlet.removeLife();
    }

    /**
     * Hands an item to the hero: from the map, or bought in the shop.
     */
    public final void receiveItem( Actor item )
    {
        int id = item.typeId;
        switch ( id )
        {
        case FOOD:
            health = 5;
            break;
        case POWER:
            canRoll = true;
            break;
        case SPEED:
            speedTimer = 150;
            slowTimer = 0;
            break;
        case LIFE:
            GameMidlet.addLife();
            break;
        case JUMP:
            highJump = true;
            break;
        case SNAILS:
            GameMidlet.addSnailAmmo( 5 );
            break;
        case COIN:
            GameMidlet.addCoins( 1 );
            break;
        case GOLD_COIN:
            GameMidlet.addCoins( 10 );
            break;
        case TRASH:
            slowTimer = 100;
            speedTimer = 0;
            break;
        }
        if ( id >= COIN && id <= STAR )
        {
            GameMidlet.decrementToken( id );
            // The gate over the exit opens with the last token.
            if ( id == STAR && GameMidlet.getTokenCount( STAR ) == 0 )
            {
                GameMidlet.removeExitObject();
            }
        }
        playSound( id == COIN || id == GOLD_COIN ? 53 : 54 );
    }

    /**
     * The hero is given points, shown where they were won.
     */
    private static final void score( Actor source, int points )
    {
        if ( points > 0 )
        {
            GameMidlet.addScore( points );
            GameMidlet.addFloatingText( source.getCenterX(), source.posY,
                    Integer.toString( points ) );
        }
    }

    private final void kill( Actor enemy )
    {
        GameMidlet.spawnEffect( enemy.getCenterX(), enemy.getCenterY(), (byte) 2, 8, -8 );
        score( enemy, objectPoints[enemy.typeId] );
        playSound( 56 );
        GameMidlet.disposeObject( enemy );
    }

    /**
     * Called for each object this actor (the hero or a thrown snail) overlaps.
     */
    public final void touchObject( Actor other )
    {
        int id = other.typeId;
        if ( dead )
        {
            return;
        }
        if ( kind == KIND_SNAIL )
        {
            // A snail kills every creature it hits, and is used up.
            if ( id >= BEETLE && id <= SPIDER )
            {
                kill( other );
                destroy();
            }
            return;
        }
        if ( id <= STAR || id == TRASH )
        {
            GameMidlet.spawnEffect( other.getCenterX(), other.getCenterY(), (byte) 0, 6, -16 );
            receiveItem( other );
            score( other, objectPoints[id] );
            GameMidlet.disposeObject( other );
        }
        else if ( id == CLUE )
        {
            playSound( 63 );
            GameMidlet.disposeObject( other );
            GameMidlet.showClue( GameMidlet.tipTexts[other.attribute] );
        }
        else if ( id == STORE )
        {
            atStore = true;
        }
        else if ( id >= BEETLE )
        {
            // A stomp comes down from above the creature's top in this frame's step.
            boolean stomp = stepY > 0 && posY + height - stepY <= other.posY + 64;
            if ( stomp && id == BEETLE )
            {
                velY = -STOMP_BOUNCE;
                if ( ++other.hits >= 2 )
                {
                    kill( other );
                }
                else
                {
                    playSound( 56 );
                }
            }
            else if ( stomp && id == BIRD )
            {
                velY = -STOMP_BOUNCE;
                kill( other );
            }
            else if ( rolling && id != SPIDER )
            {
                kill( other );
            }
            else
            {
                hurt();
                if ( id == EGG )
                {
                    GameMidlet.disposeObject( other );
                }
            }
        }
    }

    /**
     * Pushes the hero out of a solid block he walks or jumps into; standing on it is a landing.
     */
    public final void touchPlatform( Actor other )
    {
        if ( other.typeId != PLATFORM_BLOCK || posY + height <= other.posY + 32 )
        {
            return;
        }
        if ( velY < 0 && posY >= other.posY + other.height - 64 )
        {
            posY = other.posY + other.height + 1;
            velY = 0;
        }
        else if ( getCenterX() < other.getCenterX() )
        {
            posX = other.posX - width - 1;
        }
        else
        {
            posX = other.posX + other.width + 1;
        }
    }

    // ---------------------------------------------------------------- platforms

    public final void updatePlatform()
    {
        int oldX = posX;
        int oldY = posY;
        if ( velX != 0 || velY != 0 )
        {
            // A moving platform travels its range from home and back.
            posX += velX;
            posY += velY;
            int travel = Math.abs( posX - homeX ) + Math.abs( posY - homeY );
            if ( travel >= range || travel == 0 )
            {
                velX = -velX;
                velY = -velY;
            }
        }
        if ( carrying )
        {
            GameMidlet.hero.posX += posX - oldX;
            GameMidlet.hero.posY += posY - oldY;
            carrying = false;
        }
        tickAnim();
    }

    public final void onLanded()
    {
        carrying = true;
        if ( typeId == PLATFORM_TRAMPOLINE )
        {
            GameMidlet.hero.velY = -TRAMPOLINE_SPEED;
            setAnim( 30, 2 );
            playSound( 61 );
        }
    }

    public final void onHit()
    {
        GameMidlet.spawnEffect( getCenterX(), getCenterY(), (byte) 2, 8, 0 );
        active = false;
    }

    /**
     * A block turns a walker back.
     */
    public final void applyContact( int value )
    {
        if ( value != 0 )
        {
            velX = -velX;
            posX += velX << 1;
        }
    }

    // ---------------------------------------------------------------- objects

    public final void destroy()
    {
        active = false;
        // Eggs and snails are spawned in play and leave the list; the rest stay there, gone.
        if ( typeId == EGG || typeId == SNAIL )
        {
            GameMidlet.removeObject( this );
        }
    }

    public final void updateObject()
    {
        if ( !active )
        {
            return;
        }
        switch ( typeId )
        {
        case BEETLE:
        case HEDGEHOG:
            updateWalker();
            break;
        case BIRD:
            updateBird();
            break;
        case EGG:
            fall();
            if ( onGround || posY >> 8 >= GameMidlet.getMapHeight() )
            {
                destroy();
            }
            break;
        case SPIDER:
            updateSpider();
            break;
        case SNAIL:
            if ( moveX( velX ) || --timer <= 0 )
            {
                destroy();
                return;
            }
            GameMidlet.checkPlatformContacts( this, 0 );
            GameMidlet.checkObjectCollisions( this );
            break;
        }
        tickAnim();
    }

    /**
     * Beetles and hedgehogs walk the ground and turn at walls, edges and blocks.
     */
    private final void updateWalker()
    {
        fall();
        int ahead = velX < 0 ? posX - 1 : posX + width;
        int below = cellAt( ahead >> 8, posY + height >> 8 );
        if ( moveX( velX ) || onGround && below != CELL_SOLID && below != CELL_LEDGE )
        {
            velX = -velX;
        }
        GameMidlet.checkPlatformContacts( this, 0 );
    }

    /**
     * A bird flies to and fro and drops an egg now and then on a hero below it.
     */
    private final void updateBird()
    {
        posX += velX;
        if ( Math.abs( posX - homeX ) >= 768 || cellAt( ( velX < 0 ? posX : posX + width ) >> 8,
                posY >> 8 ) == CELL_SOLID )
        {
            velX = -velX;
        }
        if ( timer > 0 )
        {
            --timer;
        }
        else if ( Math.abs( getCenterX() - GameMidlet.hero.getCenterX() ) < 256
                && GameMidlet.hero.posY > posY && GameMidlet.randomChance( 30 ) )
        {
            Actor egg = new Actor();
            egg.initObject( 0, 0, (byte) EGG, 0 );
            egg.posX = getCenterX() - ( egg.width >> 1 );
            egg.posY = posY + height;
            GameMidlet.addObject( egg );
            timer = 25;
        }
    }

    /**
     * A spider waits, comes down his web at a random time, waits and climbs back.
     */
    private final void updateSpider()
    {
        if ( velY == 0 )
        {
            if ( --timer <= 0 )
            {
                velY = posY > homeY ? -16 : 32;
            }
            return;
        }
        posY += velY;
        if ( velY > 0 && ( posY - homeY >= 1024
                || cellAt( getCenterX() >> 8, posY + height >> 8 ) == CELL_SOLID ) )
        {
            velY = 0;
            timer = 10;
        }
        else if ( velY < 0 && posY <= homeY )
        {
            posY = homeY;
            velY = 0;
            timer = GameMidlet.randomInt( 10, 60 );
        }
    }

    // ---------------------------------------------------------------- effects

    public final void updateEffect()
    {
        posY += velY;
        tickAnim();
        if ( --timer <= 0 )
        {
            active = false;
            GameMidlet.removeEffect( this );
        }
    }
}
