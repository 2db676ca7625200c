/*
 * Integration tests for enemies and level objects. Each test starts a fresh game in one level with
 * cheat 1 on. It moves the hero by writing his fields under the canvas lock and lets the running
 * game decide what happens. The outcome is then read back from actor and game fields. Positions
 * are in 8-bit fixed point, 256 units to a cell, so col << 8 and posX >> 8 convert between cells
 * and raw units. Every wait comes from Phone and fails after 20 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Enemies, hazards, snails, the roll, platforms and God Mode, as GameMidlet and Actor run them.
 */
public class EnemiesIT
{
    /**
     * SNAILS goes only to PlayIT.pickUp. The other five are kinds that Phone.find matches against
     * typeId and Phone.spawn passes to Actor.initObject as a byte.
     */
    static final int SNAILS = 5;
    static final int BEETLE = 16;
    static final int BIRD = 17;
    static final int EGG = 18;
    static final int HEDGEHOG = 19;
    static final int SPIDER = 20;

    /**
     * A fresh start, the All Levels cheat, and play in the level.
     */
    static Object level( int index )
    {
        // Cheat 1 is typed while the figure walks to the menu. MenuIT shows it makes the New Game
        // list six entries long, and newGame presses DOWN index times inside that list.
        Phone.startFresh();
        Phone.menuWithCheat( 1 );
        Phone.newGame( index );
        return Phone.hero();
    }

    /**
     * Lets the hero fall onto the thing from two cells above it.
     */
    static void dropOn( Object thing )
    {
        // Adding 64 before the shift moves a thing that is more than three quarters into a cell to
        // the next column: posX 2560 gives column 10, and 2760 gives column 11.
        Phone.putHero( Phone.i( thing, "posX" ) + 64 >> 8, ( Phone.i( thing, "posY" ) >> 8 ) - 2 );
    }

    static void waitHurt( final Object hero, final int health )
    {
        Phone.waitFor( "a hurt", () -> Phone.i( hero, "health" ) < health );
    }

    /**
     * Waits until the hero can be hurt again.
     */
    static void recover( final Object hero )
    {
        // Needed between hurts: until invulnerable is back to 0 a touch lowers no health, so the
        // next waitHurt would time out.
        Phone.waitFor( "the hero", () -> Phone.i( hero, "invulnerable" ) == 0
                && Phone.flag( hero, "onGround" ) );
    }

    static void throwSnailAt( Object hero, Object thing )
    {
        // snailAmmo is a static field of the game class, so the game class is the target; one
        // round is enough for one throw, and facing decides the snail's direction.
        Phone.set( Phone.game, "snailAmmo", 1 );
        Phone.set( hero, "facingLeft", Phone.i( thing, "posX" ) < Phone.i( hero, "posX" ) );
        Phone.press( Phone.FIRE );
        // A clue spot that the hero was put on shows its text first.
        Phone.dismiss();
        // Returns only once the thing is out of play, so a snail that misses fails the test by
        // timeout.
        Phone.waitGone( thing );
    }

    /**
     * The last platform of the type in the level.
     */
    static Object platform( int type )
    {
        Object[] platforms = (Object[]) Phone.get( "collidables" );
        Object found = null;
        for ( int n = 0; n < Phone.i( "collidableCount" ); n++ )
        {
            // Later matches overwrite earlier ones, so the last platform of the type wins; the
            // result is null when none matches.
            found = Phone.i( platforms[n], "typeId" ) == type ? platforms[n] : found;
        }
        return found;
    }

    @Test
    public void beetleTakesTwoStompsAndTouchingCostsHealthUntilALifeIsLost()
    {
        Object hero = level( 0 );
        Object beetle = Phone.find( BEETLE );
        dropOn( beetle );
        Phone.waitFor( "a stomp", () -> Phone.i( beetle, "hits" ) > 0 );
        // The stomp itself costs the hero no health.
        assertEquals( 5, Phone.i( hero, "health" ) );
        recover( hero );
        // The hero drops a second time only while the beetle is still in play.
        if ( Phone.flag( beetle, "active" ) )
        {
            dropOn( beetle );
        }
        Phone.waitGone( beetle );
        assertEquals( 200, Phone.i( "score" ) );
        // At row 8 in the hero's own column, the new beetle reaches him sideways, not from a
        // stomp.
        Phone.spawn( BEETLE, Phone.i( hero, "posX" ) >> 8, 8 );
        waitHurt( hero, 5 );
        recover( hero );
        Phone.set( hero, "health", 1 );
        Phone.spawn( BEETLE, Phone.i( hero, "posX" ) >> 8, 8 );
        // A fresh game has 3 lives (asserted in the platform test), so 2 means the 1 health left
        // was lost along with a life.
        Phone.waitFor( "a life lost", () -> Phone.i( "lives" ) == 2 );
    }

    @Test
    public void birdDropsEggsThatHurtAndFallsToAStomp()
    {
        Object hero = level( 1 );
        Object bird = Phone.find( BIRD );
        // Under the bird, which drops its eggs near a hero below it; then under each egg that
        // falls, as the bird drops them at random.
        Phone.putHero( Phone.i( bird, "posX" ) + 64 >> 8, 8 );
        Phone.waitFor( "an egg", () -> Phone.find( EGG ) != null );
        // Each poll moves the hero under the newest egg found; for example, egg posX 2800 plus 48
        // gives column 11.
        Phone.waitFor( "a hurt", () ->
        {
            Object egg = Phone.find( EGG );
            if ( egg != null )
            {
                Phone.putHero( Phone.i( egg, "posX" ) + 48 >> 8, 8 );
            }
            return Phone.i( hero, "health" ) < 5;
        } );
        recover( hero );
        // Just above the bird's middle, so that he lands on it wherever it flies meanwhile.
        Phone.putHero( Phone.i( bird, "posX" ) + 112 >> 8, 4 );
        Phone.waitGone( bird );
        // Only a floor is checked, since eggs may still fall on him before he lands on the bird.
        assertTrue( Phone.i( hero, "health" ) >= 3 );
    }

    @Test
    public void hedgehogHurtsAStomperAndFallsToASnail()
    {
        Object hero = level( 2 );
        Object hedgehog = Phone.find( HEDGEHOG );
        dropOn( hedgehog );
        waitHurt( hero, 5 );
        // The stomp hurt the hero and left the hedgehog in play.
        assertTrue( Phone.flag( hedgehog, "active" ) );
        recover( hero );
        // Three columns to its left, on the ground row, is where the throw starts.
        Phone.putHero( ( Phone.i( hedgehog, "posX" ) >> 8 ) - 3, 8 );
        throwSnailAt( hero, hedgehog );
    }

    @Test
    public void spiderComesDownAndOnlySnailsKillHim()
    {
        final Object hero = level( 4 );
        final Object spider = Phone.find( SPIDER );
        // home is the spider's starting posY; home + 1024 is four cells below it.
        final int home = Phone.i( spider, "posY" );
        Phone.putHero( 6, 8 );
        Phone.waitFor( "the spider down", () -> Phone.i( spider, "posY" ) >= home + 1024 );
        // Setting both fields forces a roll without the power potion that STAR needs in the snails
        // test.
        Phone.set( hero, "canRoll", true );
        Phone.set( hero, "rolling", true );
        Phone.putHero( Phone.i( spider, "posX" ) >> 8, 8 );
        waitHurt( hero, 5 );
        assertTrue( "a roll does not kill him", Phone.flag( spider, "active" ) );
        Phone.set( hero, "rolling", false );
        // With the roll off, the hero stands two columns left of the spider, and the spider must
        // be down again before the throw.
        Phone.putHero( ( Phone.i( spider, "posX" ) >> 8 ) - 2, 8 );
        Phone.waitFor( "the spider down", () -> Phone.i( spider, "posY" ) >= home + 1024 );
        throwSnailAt( hero, spider );
    }

    @Test
    public void snailsNeedAmmoAndTheRollNeedsThePowerPotion()
    {
        Object hero = level( 0 );
        Object beetle = Phone.find( BEETLE );
        Phone.putHero( ( Phone.i( beetle, "posX" ) >> 8 ) - 3, 8 );
        // An unchanged objectCount after FIRE shows that no snail was added.
        int count = Phone.i( "objectCount" );
        Phone.press( Phone.FIRE );
        assertEquals( "no ammo, no snail", count, Phone.i( "objectCount" ) );
        PlayIT.pickUp( SNAILS );
        Phone.press( Phone.FIRE );
        // One throw after the pickup leaves 4 rounds.
        assertEquals( 4, Phone.i( "snailAmmo" ) );
        Phone.waitGone( beetle );
        // Without the pickUp(1) item, STAR starts no roll.
        Phone.press( Phone.STAR );
        assertFalse( Phone.flag( hero, "rolling" ) );
        PlayIT.pickUp( 1 );
        Phone.press( Phone.STAR );
        assertTrue( Phone.flag( hero, "rolling" ) );
        // A beetle one column ahead of the rolling hero goes out of play while his health stays at
        // 5.
        Object other = Phone.spawn( BEETLE, ( Phone.i( hero, "posX" ) >> 8 ) + 1, 8 );
        Phone.waitGone( other );
        assertEquals( 5, Phone.i( hero, "health" ) );
    }

    @Test
    public void trashSlowsForAWhileTheTrampolineThrowsHighAndPlatformsCarryOrStop()
    {
        final Object hero = level( 5 );
        Phone.putHero( 38, 8 );
        // Kind 21 near column 38 goes out of play, and walkSpeed reads 20 afterwards.
        Phone.waitGone( Phone.find( 21 ) );
        assertEquals( 20, Phone.call( hero, "walkSpeed" ) );
        // Cutting slowTimer to 3 ends the slow spell soon; walkSpeed then returns to 48.
        Phone.set( hero, "slowTimer", 3 );
        Phone.waitFor( "the trash passing", () -> (Integer) Phone.call( hero, "walkSpeed" ) == 48 );
        // The trampoline throws him onto the ledge of row 3, which no jump reaches.
        Phone.putHero( 27, 6 );
        // A velY of -250 or lower (upward) shows the bounce; the sleep lets him leave the ground
        // before the landing wait.
        Phone.waitFor( "the bounce", () -> Phone.i( hero, "velY" ) <= -250 );
        Phone.sleep( 300 );
        PlayIT.waitForLanding( hero );
        // His feet are at 3 << 8 = 768, the top edge of row 3.
        assertEquals( 3 << 8, Phone.i( hero, "posY" ) + Phone.i( hero, "height" ) );
        // The moving platform over the water carries him.
        Phone.putHero( 42, 6 );
        PlayIT.waitForLanding( hero );
        int x = Phone.i( hero, "posX" );
        Phone.sleep( 400 );
        assertTrue( "carried", Phone.i( hero, "posX" ) != x );
        // On its way back it turns at home, and does not go on over the ground.
        final Object platform = platform( 0 );
        Phone.locked( () -> {
            Phone.set( platform, "posX", ( 41 << 8 ) + 32 );
            Phone.set( platform, "velX", -16 );
        } );
        Phone.sleep( 500 );
        // After 500 ms it must be at or right of column 41 with velX positive, so it turned
        // instead of running on.
        assertTrue( Phone.i( platform, "posX" ) >= 41 << 8 && Phone.i( platform, "velX" ) > 0 );
        assertTrue( Phone.flag( hero, "onGround" ) );
        assertEquals( 3, Phone.i( "lives" ) );
        // The block stops him until a snail breaks it.
        Phone.putHero( 46, 8 );
        Phone.hold( Phone.RIGHT );
        Phone.sleep( 800 );
        Phone.release( Phone.RIGHT );
        // His right edge must stay at or left of 48 << 8 = 12288, where the block begins.
        assertTrue( "stopped", Phone.i( hero, "posX" ) + Phone.i( hero, "width" ) <= 48 << 8 );
        throwSnailAt( hero, platform( 3 ) );
        Phone.hold( Phone.RIGHT );
        Phone.sleep( 800 );
        Phone.release( Phone.RIGHT );
        assertTrue( "passed", Phone.i( hero, "posX" ) > 48 << 8 );
    }

    @Test
    public void godModeKeepsEveryHurtAway()
    {
        Object hero = level( 0 );
        // Typing cheat 0 turns God Mode on, and typing it a second time below turns it off.
        Phone.cheat( 0 );
        Object beetle = Phone.find( BEETLE );
        Phone.putHero( Phone.i( beetle, "posX" ) >> 8, 8 );
        // He spends 1.2 s in the beetle's column without losing any health.
        Phone.sleep( 1200 );
        assertEquals( 5, Phone.i( hero, "health" ) );
        Phone.cheat( 0 );
        Phone.putHero( Phone.i( beetle, "posX" ) >> 8, 8 );
        waitHurt( hero, 5 );
    }
}
