/*
 * Drives the menu side of the game with key presses and reads fields of the running GameMidlet. It
 * checks loading, the title scene, the main menu and its submenus, cheats, sound, vibration, exit
 * and host pause. Every test begins with Phone.startFresh on empty record stores, and two tests
 * restart with Phone.start to check what the save kept. Scenes passed to waitForScene are gameMode
 * values on screen 2: 1 the title, 2 the main menu, and 6, 7 and 8 the About, Help and Scores
 * pages. Screens are painted into 132 x 176 pixel arrays and matched by exact RGB colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The menu side of the game, driven through GameCanvas on MicroEmulator with the real resources.
 */
public class MenuIT
{
    @Test
    public void startCountsLoadingUpThenShowsTheTitleScene()
    {
        Phone.startFresh();
        int last = -1;
        boolean counted = false;
        // screenId 1 is the loading screen, and loadingStep is sampled every 5 ms while it lasts.
        while ( Phone.i( "screenId" ) == 1 )
        {
            int step = Phone.i( "loadingStep" );
            // last starts at -1, so the first sample only seeds it; counted turns true once any
            // sample exceeds the one before it.
            counted |= last >= 0 && step > last;
            last = step;
            Phone.sleep( 5 );
        }
        assertTrue( "loading counted up", counted );
        Phone.waitForScene( 1 );
        int[] screen = Phone.screen();
        assertEquals( 0xe08020, Phone.pixel( screen, 66, 58 ) );
        // The corner at (2, 2) reads this sky colour here and black in the cheat test while the
        // banner flashes.
        assertEquals( 0x78b4e6, Phone.pixel( screen, 2, 2 ) );
        assertTrue( "soft key boxes", Phone.shows( screen, 0xffee00 ) );
        assertTrue( "the figure", Phone.shows( screen, 0xff8c00 ) );
    }

    @Test
    public void mainMenuMovesThroughItsEntriesAndBackReturnsToTheTitle()
    {
        Phone.startFresh();
        Phone.openMenu();
        String[] seen = new String[6];
        for ( int n = 0; n < 6; n++ )
        {
            seen[n] = Phone.label();
            Phone.press( Phone.DOWN );
            // This is checked right after the press, before the slide ends; the 300 ms sleep lets
            // the slide finish before the next label is read.
            assertNotEquals( "the menu slides", 0, Phone.call( "getMenuScrollDirection" ) );
            Phone.sleep( 300 );
        }
        assertEquals( Arrays.asList( "New Game", "Scores", "Options", "Help", "About", "Exit" ),
                Arrays.asList( seen ) );
        // Six presses through six entries wrap back to the first entry, and UP from the first
        // wraps to the last.
        assertEquals( "New Game", Phone.label() );
        Phone.press( Phone.UP );
        Phone.sleep( 300 );
        assertEquals( "Exit", Phone.label() );
        // SOFT_RIGHT on the main menu goes back to the title scene.
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 1 );
    }

    @Test
    public void optionsToggleAndAreKeptAfterARestart()
    {
        Phone.startFresh();
        Phone.openMenu();
        Phone.choose( "Options" );
        assertEquals( "Sound On", Phone.label() );
        // SOFT_LEFT toggles the entry under the cursor, and its label changes at once.
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( "Sound Off", Phone.label() );
        Phone.press( Phone.DOWN );
        // The cursor only takes a selection once the menu has slid to it, so the next toggle has
        // to wait for that.
        Phone.waitForMenu();
        assertEquals( "Vibra On", Phone.label() );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( "Vibra Off", Phone.label() );
        // Back leaves Options with the main-menu cursor still on that entry.
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( "Options", Phone.label() );
        // Phone.start keeps the record stores, so both Off settings must come from the save.
        Phone.start();
        Phone.openMenu();
        Phone.choose( "Options" );
        assertEquals( "Sound Off", Phone.label() );
        Phone.press( Phone.DOWN );
        Phone.waitForMenu();
        assertEquals( "Vibra Off", Phone.label() );
    }

    @Test
    public void scoresShowTheThreeStoredEntries()
    {
        Phone.startFresh();
        Phone.openMenu();
        Phone.choose( "Scores" );
        Phone.waitForScene( 8 );
        // The stores were deleted by startFresh, so these are the game's default entries.
        assertEquals( Arrays.asList( "Jinn", "Cienky", "Lama" ),
                Arrays.asList( (Object[]) Phone.get( "highScoreNames" ) ) );
        // Each of the three lines is drawn across the content area, dots and all.
        int[] screen = Phone.screen();
        int lineHeight = Phone.i( "scoresLineHeight" );
        // Lines start at y 60 (28 + 32), each is scoresLineHeight tall, and each is sampled across
        // x 26 to 105.
        int top = 28 + 32;
        for ( int line = 0; line < 3; line++ )
        {
            int dark = 0;
            for ( int x = 26; x < 106; x++ )
            {
                for ( int y = top + line * lineHeight; y < top + ( line + 1 ) * lineHeight; y++ )
                {
                    // The packed RGB value is compared as one number, so red decides first:
                    // 0x3fffff counts as dark and 0x400000 does not.
                    dark += Phone.pixel( screen, x, y ) < 0x404040 ? 1 : 0;
                }
            }
            // Each line's band needs more than 40 dark pixels.
            assertTrue( "line " + line + " drawn", dark > 40 );
        }
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 2 );
    }

    @Test
    public void helpScrollsPagesAndReturns()
    {
        Phone.startFresh();
        Phone.openMenu();
        Phone.choose( "Help" );
        Phone.waitForScene( 7 );
        assertEquals( "Help", Phone.get( "infoTitle" ) );
        Phone.hold( Phone.DOWN );
        // Holding DOWN for 500 ms scrolls forward, and holding UP for 200 ms must lower the scroll
        // again.
        Phone.sleep( 500 );
        Phone.release( Phone.DOWN );
        int scrolled = Phone.i( "infoScroll" );
        assertTrue( scrolled > 0 );
        Phone.hold( Phone.UP );
        Phone.sleep( 200 );
        Phone.release( Phone.UP );
        assertTrue( Phone.i( "infoScroll" ) < scrolled );
        int before = Phone.i( "infoScroll" );
        Phone.press( Phone.SOFT_LEFT );
        // SOFT_LEFT adds exactly one page, 60 << 8, which is 15360 in raw units.
        assertEquals( before + ( 60 << 8 ), Phone.i( "infoScroll" ) );
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 2 );
    }

    @Test
    public void aboutScrollsWithoutEndWithTheLogos()
    {
        Phone.startFresh();
        Phone.openMenu();
        Phone.choose( "About" );
        Phone.waitForScene( 6 );
        final int lines = ( (Object[]) Phone.get( "aboutLines" ) ).length;
        boolean logo1 = false;
        boolean logo2 = false;
        // The loop checks up to 150 screens 100 ms apart (about 15 s) and stops once both logo
        // colours have been seen.
        for ( int n = 0; n < 150 && !( logo1 && logo2 ); n++ )
        {
            int[] screen = Phone.screen();
            logo1 |= Phone.shows( screen, 0x4060c0 );
            logo2 |= Phone.shows( screen, 0x40a040 );
            Phone.sleep( 100 );
        }
        // Near the last line, the credits go on from the first one again.
        Phone.set( Phone.game, "aboutLineIndex", lines - 2 );
        // The index is set two short of the array's length, and the wait needs it to pass that
        // length, so it must count on past the last line instead of stopping.
        Phone.waitFor( "the credits going round", () -> Phone.i( "aboutLineIndex" ) > lines );
        assertTrue( logo1 && logo2 );
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 2 );
    }

    @Test
    public void exitWalksOffAndEndsTheMidletWithItsSave()
    {
        Phone.startFresh();
        Phone.openMenu();
        Phone.choose( "Exit" );
        // The figure is fetched now, because its posX is still read after the MIDlet has ended.
        Object figure = Phone.get( "player" );
        Phone.waitFor( "the end of the MIDlet", new Phone.Condition()
        {
            public boolean holds()
            {
                // Any other MIDlet being current means the game has ended.
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
            }
        } );
        // 512 is 2 << 8 in raw units.
        assertTrue( "walked to the left edge", Phone.i( figure, "posX" ) <= 512 );
        // startFresh deleted every store, so SaveGameStore was written during this run.
        assertTrue( Arrays.asList( MIDletBridge.getRecordStoreManager().listRecordStores() )
                .contains( "SaveGameStore" ) );
    }

    @Test
    public void cheatsFlashTheirBannerAndAllLevelsListsSix()
    {
        Phone.startFresh();
        Phone.waitForScene( 1 );
        // SOFT_RIGHT sets the figure walking to the menu, and the cheat is typed during that walk.
        Phone.press( Phone.SOFT_RIGHT );
        Phone.cheat( 0 );
        assertTrue( ( (boolean[]) Phone.get( "cheatEnabled" ) )[0] );
        assertTrue( Phone.i( "cheatFlashTimer" ) > 0 );
        // The banner paints the corner black, where the loading test reads the title sky.
        assertEquals( "the banner", 0, Phone.pixel( Phone.screen(), 2, 2 ) );
        Phone.waitForScene( 2 );
        // From the menu back to the title, typing the same code again turns the cheat off.
        Phone.press( Phone.SOFT_RIGHT );
        Phone.cheat( 0 );
        assertFalse( ( (boolean[]) Phone.get( "cheatEnabled" ) )[0] );
        Phone.waitForScene( 1 );
        Phone.menuWithCheat( 1 );
        assertTrue( ( (boolean[]) Phone.get( "cheatEnabled" ) )[1] );
        Phone.choose( "New Game" );
        Phone.sleep( 300 );
        // With All Levels on, the New Game list has six entries.
        assertEquals( 6, Phone.call( "getMenuCount" ) );
    }

    @Test
    public void soundPlaysThroughTheMidiPlayerOnlyWhenOnAndVibraVibrates()
    {
        Phone.startFresh();
        final int[] vibrations = new int[1];
        final Device device = DeviceFactory.getDevice();
        // A device that is already a proxy is left alone, so proxies never stack. Every call
        // passes to the real device, and only vibrate calls are counted.
        if ( !Proxy.isProxyClass( device.getClass() ) )
        {
            DeviceFactory.setDevice( (Device) Proxy.newProxyInstance( getClass().getClassLoader(),
                    new Class<?>[] { Device.class }, new InvocationHandler()
                    {
                        public Object invoke( Object self, Method method, Object[] args )
                                throws Throwable
                        {
                            if ( method.getName().equals( "vibrate" ) )
                            {
                                ++vibrations[0];
                            }
                            return method.invoke( device, args );
                        }
                    } ) );
        }
        Phone.waitForScene( 1 );
        assertTrue( "the title music plays", Phone.musicStarted() );
        final Object[] players = (Object[]) Phone.get( "midiPlayers" );
        // MicroEmulator closes a player when its tune ends, and waiting for that keeps the title
        // tune out of the click checks below.
        Phone.waitFor( "the title tune to end", new Phone.Condition()
        {
            public boolean holds()
            {
                return ( (Player) players[0] ).getState() == Player.CLOSED;
            }
        } );
        Phone.press( Phone.SOFT_RIGHT );
        Phone.waitForScene( 2 );
        for ( int n = 0; n < 2; n++ )
        {
            // MicroEmulator closes a player at the end of its tune; the click starts each time.
            Phone.waitForQuiet();
            Phone.waitForMenu();
            // Raw key events skip press's settling sleep, so polling for the click starts at once.
            Phone.display().keyPressed( Phone.DOWN );
            Phone.display().keyReleased( Phone.DOWN );
            Phone.waitFor( "the menu click", new Phone.Condition()
            {
                public boolean holds()
                {
                    return Phone.musicStarted();
                }
            } );
        }
        Phone.choose( "Options" );
        // This turns Sound off, then moves to Vibra, which starts On. The two toggles turn Vibra
        // off and on again, after which the count must have risen.
        Phone.press( Phone.SOFT_LEFT );
        Phone.press( Phone.DOWN );
        Phone.waitForMenu();
        Phone.press( Phone.SOFT_LEFT );
        Phone.press( Phone.SOFT_LEFT );
        assertTrue( "Vibra on vibrates", vibrations[0] > 0 );
        Phone.press( Phone.SOFT_RIGHT );
        // The restart keeps the stores, so the saved Sound Off must keep the title silent.
        Phone.start();
        Phone.waitForScene( 1 );
        Phone.sleep( 300 );
        assertFalse( "no music with Sound off", Phone.musicStarted() );
    }

    @Test
    public void hostPauseStopsTheLoopAndStartResumesIt() throws Exception
    {
        Phone.startFresh();
        Phone.waitForScene( 1 );
        Phone.press( Phone.SOFT_RIGHT );
        Object figure = Phone.get( "player" );
        MIDletAccess access = MIDletBridge.getMIDletAccess( Phone.midlet );
        // The pause comes from the host side; the 200 ms let any frame already under way finish
        // before posX is sampled.
        access.pauseApp();
        Phone.sleep( 200 );
        int x = Phone.i( figure, "posX" );
        Phone.sleep( 400 );
        // 400 ms later the figure has not moved.
        assertEquals( "paused", x, Phone.i( figure, "posX" ) );
        access.startApp();
        // startApp makes the canvas the current displayable again.
        assertTrue( Phone.display().getCurrent() == Phone.get( "canvas" ) );
        Phone.waitForScene( 2 );
        // posX beyond the paused value shows the walk went on.
        assertTrue( Phone.i( figure, "posX" ) > x );
    }
}
