/*
 * Drives the game end to end through the Phone helper: each test starts the emulated phone, opens
 * a level, steers the hero with key presses or by placing him and spawning objects, then polls
 * game fields until the expected state appears and asserts on fields, menu labels and screen
 * pixels. The static helpers at the top wrap the common waits: a pending message, a sub state, a
 * landing, and a pickup put at the hero's feet. Positions are fixed point with 8 fraction bits, so
 * posX >> 8 is a tile column and 9 << 8 is the top of row 9. Most tests begin with startFresh; two
 * reuse a level set up by EnemiesIT.level instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The hero, pickups, clues, exit, store and levels, as GameMidlet and Actor run them.
 */
public class PlayIT
{
    /**
     * Joins the message lines shown on screen with single spaces; the trim drops the space
     * appended after the last line.
     */
    static String message()
    {
        StringBuffer text = new StringBuffer();
        for ( Object line : (Object[]) Phone.get( "messageLines" ) )
        {
            text.append( line ).append( ' ' );
        }
        return text.toString().trim();
    }

    /**
     * A non-zero pendingAction is taken as a message box waiting for the player; the title and
     * text are not checked here.
     */
    static void waitForMessage()
    {
        Phone.waitFor( "a message", new Phone.Condition()
        {
            public boolean holds()
            {
                return Phone.i( "pendingAction" ) != 0;
            }
        } );
    }

    /**
     * Polls subState until it equals the given value; the callers use 1 after a level is finished
     * and 2 for the store.
     */
    static void waitForSubState( final int state )
    {
        Phone.waitFor( "sub state " + state, new Phone.Condition()
        {
            public boolean holds()
            {
                return Phone.i( "subState" ) == state;
            }
        } );
    }

    static void waitForLanding( final Object hero )
    {
        // The pause lets a jump that was just pressed lift the hero; without it onGround could
        // still hold from before the jump and the caller would read his position in mid-air.
        Phone.sleep( 200 );
        Phone.waitFor( "the landing", new Phone.Condition()
        {
            public boolean holds()
            {
                return Phone.flag( hero, "onGround" );
            }
        } );
    }

    /**
     * Puts an object of the kind where the hero stands and waits until he has it.
     */
    static void pickUp( int kind )
    {
        Object hero = Phone.hero();
        // The row comes from the hero's bottom edge less one unit, so it is the row he stands in
        // rather than the floor below: on the ground posY + height is 9 << 8 = 2304, minus 1 gives
        // 2303, and 2303 >> 8 = 8. The shift binds looser than + and -, so the whole sum is
        // shifted.
        Phone.waitGone( Phone.spawn( kind, Phone.i( hero, "posX" ) >> 8,
                Phone.i( hero, "posY" ) + Phone.i( hero, "height" ) - 1 >> 8 ) );
    }

    @Test
    public void newGameListsTheLevelsReachedAndStartsWithThreeLives()
    {
        Phone.startFresh();
        Phone.openMenu();
        Phone.choose( "New Game" );
        Phone.sleep( 200 );
        // On a fresh start only the first level has been reached, so the level list has one entry;
        // the last test expects two once the second level has been reached.
        assertEquals( 1, Phone.call( "getMenuCount" ) );
        assertEquals( "Level 1", Phone.label() );
        Phone.press( Phone.SOFT_LEFT );
        Phone.waitFor( "the walk off to the right", new Phone.Condition()
        {
            public boolean holds()
            {
                return Phone.i( Phone.get( "player" ), "posX" ) > 20 << 8;
            }
        } );
        Phone.waitForPlay();
        assertEquals( 0, Phone.i( "levelIndex" ) );
        assertEquals( 3, Phone.i( "lives" ) );
        assertEquals( 0, Phone.i( "score" ) );
    }

    @Test
    public void heroWalksJumpsDropsThroughLedgesAndTheCameraFollows()
    {
        Phone.startFresh();
        Phone.newGame( 0 );
        final Object hero = Phone.hero();
        // Feet on the ground mean posY + height equals the top of row 9.
        int ground = 9 << 8;
        assertEquals( ground, Phone.i( hero, "posY" ) + Phone.i( hero, "height" ) );
        int x = Phone.i( hero, "posX" );
        int camera = ( (int[]) Phone.get( "scrollX" ) )[1];
        Phone.hold( Phone.RIGHT );
        Phone.sleep( 800 );
        Phone.release( Phone.RIGHT );
        // 256 is one tile, so the walk must cover more than one column in 800 ms.
        assertTrue( "walked right", Phone.i( hero, "posX" ) > x + 256 );
        assertTrue( "the camera followed", ( (int[]) Phone.get( "scrollX" ) )[1] > camera );
        x = Phone.i( hero, "posX" );
        Phone.press( Phone.UP );
        assertTrue( "jumped", Phone.i( hero, "posY" ) + Phone.i( hero, "height" ) < ground );
        waitForLanding( hero );
        assertEquals( ground, Phone.i( hero, "posY" ) + Phone.i( hero, "height" ) );
        assertEquals( "straight up", x, Phone.i( hero, "posX" ) );
        // Keys 3 and 1 jump diagonally; each must carry him more than a tile right or left of
        // where he stood.
        Phone.press( '3' );
        waitForLanding( hero );
        assertTrue( "jumped right", Phone.i( hero, "posX" ) > x + 256 );
        x = Phone.i( hero, "posX" );
        Phone.press( '1' );
        waitForLanding( hero );
        assertTrue( "jumped left", Phone.i( hero, "posX" ) < x - 256 );
        // On the ledge of row 7, 8 drops him back to the ground.
        Phone.putHero( 14, 6 );
        waitForLanding( hero );
        // He lands on the ledge top, 7 << 8, two rows above the ground at 9 << 8.
        assertEquals( 7 << 8, Phone.i( hero, "posY" ) + Phone.i( hero, "height" ) );
        Phone.press( Phone.DOWN );
        waitForLanding( hero );
        assertEquals( ground, Phone.i( hero, "posY" ) + Phone.i( hero, "height" ) );
        // The HUD: lives, tokens and snail ammo icons.
        int[] screen = Phone.screen();
        assertEquals( 0xff80c0, Phone.pixel( screen, 6, 6 ) );
        assertEquals( 0xffff60, Phone.pixel( screen, 6, 22 ) );
        assertTrue( Phone.shows( screen, 0x70c070 ) );
    }

    @Test
    public void pickupsDoWhatTheirTipsSay()
    {
        Phone.startFresh();
        Phone.newGame( 0 );
        Object hero = Phone.hero();
        // The kinds are spawned one after another, so the counters add up: kind 6 gives 1 coin and
        // 10 points, kind 7 brings the coins to 11, and kinds 7 and 10 together raise the score to
        // 560.
        pickUp( 6 );
        assertEquals( 1, Phone.i( "coins" ) );
        assertEquals( 10, Phone.i( "score" ) );
        assertEquals( "10", ( (Object[]) Phone.get( "floatTexts" ) )[0] );
        pickUp( 7 );
        assertEquals( 11, Phone.i( "coins" ) );
        pickUp( 10 );
        assertEquals( 10 + 50 + 500, Phone.i( "score" ) );
        pickUp( 11 );
        assertEquals( 4, ( (int[]) Phone.get( "tokenCounts" ) )[5] );
        // Health is lowered first so the rise to 5 shows the pickup's effect.
        Phone.set( hero, "health", 1 );
        pickUp( 0 );
        assertEquals( 5, Phone.i( hero, "health" ) );
        pickUp( 1 );
        assertTrue( Phone.flag( hero, "canRoll" ) );
        pickUp( 2 );
        assertEquals( 80, Phone.call( hero, "walkSpeed" ) );
        pickUp( 3 );
        assertEquals( 4, Phone.i( "lives" ) );
        pickUp( 4 );
        assertTrue( Phone.flag( hero, "highJump" ) );
        pickUp( 5 );
        assertEquals( 5, Phone.i( "snailAmmo" ) );
    }

    @Test
    public void clueSpotShowsItsTipAndIsGone()
    {
        Phone.startFresh();
        Phone.newGame( 0 );
        // The clue is looked up before it is touched so its removal can be checked by identity
        // afterwards.
        Object clue = Phone.find( 12 );
        Phone.hold( Phone.RIGHT );
        waitForMessage();
        Phone.release( Phone.RIGHT );
        assertEquals( "Clue", Phone.get( "messageTitle" ) );
        assertTrue( message().startsWith( "This is a coin." ) );
        Phone.dismiss();
        assertFalse( Arrays.asList( (Object[]) Phone.get( "objects" ) ).contains( clue ) );
    }

    @Test
    public void exitNeedsEveryTokenThenCountsAndLoadsTheNextLevel()
    {
        Phone.startFresh();
        Phone.newGame( 0 );
        // Column 48 row 8 is the exit; while tokens remain it answers with a message instead of
        // ending the level.
        Phone.putHero( 48, 8 );
        waitForMessage();
        assertEquals( "You need 5 Token(s)!", message() );
        Phone.dismiss();
        // find returns null once no kind 11 object is left, so the loop places the hero on every
        // token in turn and waits until each is collected.
        for ( Object star = Phone.find( 11 ); star != null; star = Phone.find( 11 ) )
        {
            Phone.putHero( Phone.i( star, "posX" ) >> 8, Phone.i( star, "posY" ) >> 8 );
            Phone.waitGone( star );
        }
        assertNull( "the gate opened", Phone.find( 15 ) );
        // The hero steps away to column 40 and back, so he arrives at the exit again now that the
        // gate is open.
        Phone.putHero( 40, 8 );
        Phone.sleep( 200 );
        Phone.putHero( 48, 8 );
        waitForSubState( 1 );
        assertTrue( "the counters", Phone.shows( Phone.screen(), 0xffd700 ) );
        // The array is copied before the next level loads so the old player references survive
        // even if the field is refilled in place.
        Object[] players = ( (Object[]) Phone.get( "midiPlayers" ) ).clone();
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForPlay();
        assertEquals( 1, Phone.i( "levelIndex" ) );
        // The next level loads the level sounds (ids 52 to 63) anew; the players they replace close.
        for ( int n = 3; n < 15; n++ )
        {
            assertEquals( "player " + n, Player.CLOSED, ( (Player) players[n] ).getState() );
        }
    }

    @Test
    public void storeOpensWhileJumpingAndSellsForCoins()
    {
        Object hero = EnemiesIT.level( 1 );
        Phone.putHero( 20, 8 );
        waitForLanding( hero );
        Phone.press( Phone.POUND );
        assertEquals( "not on the ground", 0, Phone.i( "subState" ) );
        // The store opens only from a jump: UP first, then POUND.
        Phone.press( Phone.UP );
        Phone.press( Phone.POUND );
        waitForSubState( 2 );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( "Food costs more than nothing", 0, Phone.i( "coins" ) );
        Phone.set( Phone.game, "coins", 100 );
        // DOWN scrolls the store; the wait ends when shopScroll reaches 256.
        Phone.press( Phone.DOWN );
        Phone.waitFor( "the shop row", new Phone.Condition()
        {
            public boolean holds()
            {
                return Phone.i( "shopScroll" ) == 256;
            }
        } );
        // The item in that row costs 60, so 100 - 60 = 40 coins remain, and it gives the hero
        // canRoll as pickup kind 1 does.
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 40, Phone.i( "coins" ) );
        assertTrue( "Power reached the hero", Phone.flag( hero, "canRoll" ) );
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForPlay();
    }

    @Test
    public void pauseOpensTheMenuAndContinueReturnsToTheSameLevel()
    {
        Object hero = EnemiesIT.level( 2 );
        Phone.putHero( 10, 8 );
        waitForLanding( hero );
        int x = Phone.i( hero, "posX" );
        // SOFT_RIGHT during play pauses into scene 2, whose first entry is Continue.
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 2 );
        assertEquals( "Continue", Phone.label() );
        Phone.press( Phone.SOFT_LEFT );
        Phone.waitForPlay();
        assertEquals( 2, Phone.i( "levelIndex" ) );
        // Continue keeps the same hero object and position rather than reloading the level.
        assertSame( hero, Phone.hero() );
        assertEquals( x, Phone.i( hero, "posX" ) );
    }

    @Test
    public void livesRestartTheLevelThenTheGameEndsAndANewScoreIsKept()
    {
        Phone.startFresh();
        Phone.newGame( 0 );
        Object hero = Phone.hero();
        // Column 38 row 7 costs the hero a life; a new hero object replaces the old one and lives
        // drop from 3 to 2.
        Phone.putHero( 38, 7 );
        Phone.waitForPlay();
        Phone.waitFor( "a new hero", () -> Phone.hero() != hero );
        assertEquals( 2, Phone.i( "lives" ) );
        Phone.waitForPlay();
        // With no lives left and a score of 3000, the next loss ends the game.
        Phone.set( Phone.game, "lives", 0 );
        Phone.set( Phone.game, "score", 3000 );
        Phone.putHero( 38, 7 );
        waitForMessage();
        assertEquals( "The End", Phone.get( "messageTitle" ) );
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( "Bravo!", Phone.get( "messageTitle" ) );
        // The pause between the two pairs of digit keys lets the name entry move on; the name read
        // back is BD.
        Phone.press( '2' );
        Phone.press( '2' );
        Phone.sleep( 1500 );
        Phone.press( '3' );
        Phone.press( '4' );
        Phone.press( Phone.SOFT_LEFT );
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 8 );
        // The new score sits at index 1 of the tables; reading it again after a restart shows that
        // name and score were stored.
        assertEquals( "BD", ( (Object[]) Phone.get( "highScoreNames" ) )[1] );
        Phone.start();
        Phone.openMenu();
        Phone.choose( "Scores" );
        Phone.waitForScene( 8 );
        assertEquals( "BD", ( (Object[]) Phone.get( "highScoreNames" ) )[1] );
        assertEquals( 3000, ( (int[]) Phone.get( "highScores" ) )[1] );
    }

    @Test
    public void winningTheLastLevelShowsTheEndingThenTheBonusWhichStays()
    {
        Phone.startFresh();
        Phone.menuWithCheat( 1 );
        Phone.newGame( 5 );
        // Cheat 2 wins the current level; on level index 5 this ends the game with The End instead
        // of the level summary.
        Phone.cheat( 2 );
        waitForMessage();
        assertEquals( "The End", Phone.get( "messageTitle" ) );
        Phone.dismiss();
        // After the message comes scene 7 titled Bonus, and after a restart a Bonus menu entry
        // opens the same scene.
        Phone.waitForScene( 7 );
        assertEquals( "Bonus", Phone.get( "infoTitle" ) );
        Phone.start();
        Phone.openMenu();
        Phone.choose( "Bonus" );
        Phone.waitForScene( 7 );
    }

    @Test
    public void winLevelCheatEndsTheLevelAsTheExitDoes()
    {
        Phone.startFresh();
        Phone.newGame( 0 );
        Phone.cheat( 2 );
        waitForSubState( 1 );
    }

    @Test
    public void theBestLevelIsSavedForTheNextStart()
    {
        Phone.startFresh();
        Phone.newGame( 0 );
        Phone.cheat( 2 );
        waitForSubState( 1 );
        // From the summary SOFT_RIGHT starts level index 1; a second SOFT_RIGHT pauses, and Exit
        // ends the MIDlet.
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForPlay();
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 2 );
        Phone.choose( "Exit" );
        // The wait ends once the emulator's current MIDlet is no longer the one under test.
        Phone.waitFor( "the end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.midlet );
        Phone.start();
        Phone.openMenu();
        Phone.choose( "New Game" );
        Phone.sleep( 200 );
        // The level reached was saved, so the next start lists two levels.
        assertEquals( 2, Phone.call( "getMenuCount" ) );
    }
}
