import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the packaged game in MicroEmulator, headless, as the phone runs it, and reaches into the
 * running GameMidlet. MicroEmulator's class loader loads the game, so its classes are reached by
 * reflection.
 */
final class Phone
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';
    static final int STAR = '*';
    static final int POUND = '#';

    private static boolean emulatorStarted;
    static MIDlet midlet;
    static Class<?> game;

    /**
     * Starts the game on a phone whose record stores are empty.
     */
    static void startFresh()
    {
        start( true );
    }

    /**
     * Starts the game again, as the phone's menu does; the record stores stay.
     */
    static void start()
    {
        start( false );
    }

    private static void start( boolean fresh )
    {
        String url = "file:" + System.getProperty( "game.jar", "target/game.jar" );
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if ( !emulatorStarted )
        {
            emulatorStarted = true;
            final String[] args = new String[] { url };
            new Thread( new Runnable()
            {
                public void run()
                {
                    Headless.main( args );
                }
            } ).start();
        }
        else
        {
            if ( old == midlet )
            {
                // On a restart MicroEmulator closes the game's players by index, and fails when a
                // tune ends meanwhile and its player leaves the same list: pause, wait for quiet.
                MIDletBridge.getMIDletAccess( midlet ).pauseApp();
                waitForQuiet();
            }
            Common.openMIDletUrlSafe( url );
        }
        long end = System.currentTimeMillis() + 20000;
        while ( System.currentTimeMillis() < end )
        {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if ( current instanceof Launcher
                    && MIDletBridge.getMIDletAccess( current ).getDisplayAccess() != null )
            {
                // A jar opened again lands in MicroEmulator's launcher, after the game before it
                // has ended and written its save: its select key starts it.
                if ( fresh )
                {
                    MIDletBridge.getRecordStoreManager().deleteStores();
                }
                MIDletBridge.getMIDletAccess( current ).getDisplayAccess().keyPressed( -5 );
                sleep( 300 );
            }
            if ( current != null && current != old
                    && current.getClass().getName().equals( "GameMidlet" ) )
            {
                midlet = current;
                game = current.getClass();
                if ( get( "canvas" ) != null )
                {
                    return;
                }
            }
            sleep( 50 );
        }
        throw new AssertionError( "the game did not start" );
    }

    static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch ( InterruptedException e )
        {
            throw new AssertionError( e );
        }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor( String what, Condition condition )
    {
        long end = System.currentTimeMillis() + 20000;
        while ( System.currentTimeMillis() < end )
        {
            try
            {
                if ( condition.holds() )
                {
                    return;
                }
            }
            catch ( Exception e )
            {
                // the state is being rebuilt; look again
            }
            sleep( 20 );
        }
        throw new AssertionError( "timed out waiting for " + what );
    }

    static boolean musicStarted()
    {
        Object[] players = (Object[]) get( "midiPlayers" );
        for ( int n = 0; n < players.length; n++ )
        {
            if ( players[n] != null && ( (Player) players[n] ).getState() == Player.STARTED )
            {
                return true;
            }
        }
        return false;
    }

    static void waitForQuiet()
    {
        waitFor( "quiet", new Condition()
        {
            public boolean holds()
            {
                return !musicStarted();
            }
        } );
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
    }

    /**
     * Presses and releases the key, and waits until the phone's event thread has handled both: a
     * handler that starts a sound can take longer than a frame.
     */
    static void press( int key )
    {
        display().keyPressed( key );
        display().keyReleased( key );
        final boolean[] handled = new boolean[1];
        display().getDisplay().callSerially( new Runnable()
        {
            public void run()
            {
                handled[0] = true;
            }
        } );
        waitFor( "the key", new Condition()
        {
            public boolean holds()
            {
                return handled[0];
            }
        } );
        sleep( 120 );
    }

    static void hold( int key )
    {
        display().keyPressed( key );
    }

    static void release( int key )
    {
        display().keyReleased( key );
    }

    static void type( int[] keys )
    {
        for ( int i = 0; i < keys.length; i++ )
        {
            press( keys[i] );
        }
    }

    // ------------------------------------------------------------- reflection into the game

    static Object get( String name )
    {
        return get( game, null, name );
    }

    static int i( String name )
    {
        return ( (Number) get( name ) ).intValue();
    }

    static Object get( Object target, String name )
    {
        return get( target.getClass(), target, name );
    }

    static int i( Object target, String name )
    {
        return ( (Number) get( target, name ) ).intValue();
    }

    static boolean flag( Object target, String name )
    {
        return ( (Boolean) get( target, name ) ).booleanValue();
    }

    private static Object get( Class<?> type, Object target, String name )
    {
        try
        {
            Field field = type.getDeclaredField( name );
            field.setAccessible( true );
            return field.get( target );
        }
        catch ( Exception e )
        {
            throw new AssertionError( e );
        }
    }

    static void set( Object target, String name, Object value )
    {
        try
        {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField( name );
            field.setAccessible( true );
            field.set( target instanceof Class ? null : target, value );
        }
        catch ( Exception e )
        {
            throw new AssertionError( e );
        }
    }

    static Class<?> type( String name )
    {
        try
        {
            return Class.forName( name, true, game.getClassLoader() );
        }
        catch ( ClassNotFoundException e )
        {
            throw new AssertionError( e );
        }
    }

    static Object call( Object target, String name, Object... args )
    {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for ( Method method : type.getDeclaredMethods() )
        {
            if ( method.getName().equals( name ) && method.getParameterTypes().length == args.length )
            {
                try
                {
                    method.setAccessible( true );
                    return method.invoke( target instanceof Class ? null : target, args );
                }
                catch ( Exception e )
                {
                    throw new AssertionError( e );
                }
            }
        }
        throw new AssertionError( "no method " + name );
    }

    static Object call( String name, Object... args )
    {
        return call( game, name, args );
    }

    /**
     * Runs code on the game's state under the canvas lock, between two frames.
     */
    static void locked( Runnable code )
    {
        synchronized ( get( "canvas" ) )
        {
            code.run();
        }
    }

    // ------------------------------------------------------------- the screen

    /**
     * Paints the current screen as the phone does and returns its 132 x 176 pixels.
     */
    static int[] screen()
    {
        Image image = Image.createImage( 132, 176 );
        Graphics graphics = image.getGraphics();
        display().paint( graphics );
        int[] pixels = new int[132 * 176];
        image.getRGB( pixels, 0, 132, 0, 0, 132, 176 );
        return pixels;
    }

    static int pixel( int[] screen, int x, int y )
    {
        return screen[y * 132 + x] & 0xffffff;
    }

    static boolean shows( int[] screen, int color )
    {
        for ( int n = 0; n < screen.length; n++ )
        {
            if ( ( screen[n] & 0xffffff ) == color )
            {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------- common ways through the game

    static void waitForScreen( final int screen )
    {
        waitFor( "screen " + screen, new Condition()
        {
            public boolean holds()
            {
                return i( "screenId" ) == screen;
            }
        } );
    }

    /**
     * Waits until the figure of the menu scene has arrived and the scene takes keys.
     */
    static void waitForScene( final int mode )
    {
        waitForScreen( 2 );
        waitFor( "scene mode " + mode, new Condition()
        {
            public boolean holds()
            {
                return i( "gameMode" ) == mode && !(Boolean) call( "isTransitioning" );
            }
        } );
        sleep( 100 );
    }

    /**
     * Waits until the menu has slid to its cursor, the only time it takes a selection.
     */
    static void waitForMenu()
    {
        waitFor( "the menu", new Condition()
        {
            public boolean holds()
            {
                return i( "menuScroll" ) == i( "menuCursor" ) << 8;
            }
        } );
    }

    /**
     * From the title: New Game, then the level that many entries down the list.
     */
    static void newGame( int level )
    {
        waitForScreen( 2 );
        if ( i( "gameMode" ) == 1 )
        {
            openMenu();
        }
        waitForScene( 2 );
        choose( "New Game" );
        for ( int n = 0; n < level; n++ )
        {
            press( DOWN );
        }
        waitForMenu();
        press( SOFT_LEFT );
        waitForPlay();
    }

    static void waitForPlay()
    {
        waitFor( "play", new Condition()
        {
            public boolean holds()
            {
                return i( "screenId" ) == 3 && i( "gameState" ) == 1 && i( "subState" ) == 0
                        && i( "pendingAction" ) == 0;
            }
        } );
    }

    static String label()
    {
        return (String) call( "getMenuLabel", i( "menuCursor" ) );
    }

    static void openMenu()
    {
        waitForScene( 1 );
        press( SOFT_RIGHT );
        waitForScene( 2 );
    }

    /**
     * Moves the cursor of the open menu to the entry and selects it.
     */
    static void choose( String entry )
    {
        for ( int n = 0; n < 10 && !label().startsWith( entry ); n++ )
        {
            press( DOWN );
        }
        if ( !label().startsWith( entry ) )
        {
            throw new AssertionError( "no menu entry " + entry );
        }
        waitForMenu();
        press( SOFT_LEFT );
    }

    static void cheat( int index )
    {
        type( ( (int[][]) get( "cheatCodes" ) )[index] );
    }

    /**
     * From the title, types the cheat while the figure walks to the menu, when keys move nothing.
     */
    static void menuWithCheat( int index )
    {
        waitForScene( 1 );
        press( SOFT_RIGHT );
        cheat( index );
        waitForScene( 2 );
    }

    static Object hero()
    {
        return get( "hero" );
    }

    /**
     * Puts the hero standing in the cell, falling from nothing.
     */
    static void putHero( final int col, final int row )
    {
        locked( new Runnable()
        {
            public void run()
            {
                Object hero = hero();
                set( hero, "posX", ( col << 8 ) + 32 );
                set( hero, "posY", ( row << 8 ) + 256 - i( hero, "height" ) );
                set( hero, "velY", 0 );
            }
        } );
    }

    /**
     * Places an object of the kind in the cell, as the level map places them.
     */
    static Object spawn( final int kind, final int col, final int row )
    {
        final Object[] actor = new Object[1];
        locked( new Runnable()
        {
            public void run()
            {
                try
                {
                    actor[0] = type( "Actor" ).getDeclaredConstructor().newInstance();
                }
                catch ( Exception e )
                {
                    throw new AssertionError( e );
                }
                call( actor[0], "initObject", col, row, (byte) kind, 0 );
                call( "addObject", actor[0] );
            }
        } );
        return actor[0];
    }

    /**
     * The first object of the kind that is still in play.
     */
    static Object find( int kind )
    {
        Object[] objects = (Object[]) get( "objects" );
        for ( int n = 0; n < i( "objectCount" ); n++ )
        {
            if ( i( objects[n], "typeId" ) == kind && flag( objects[n], "active" ) )
            {
                return objects[n];
            }
        }
        return null;
    }

    static void waitGone( final Object actor )
    {
        waitFor( "the object to go", new Condition()
        {
            public boolean holds()
            {
                return !flag( actor, "active" );
            }
        } );
    }

    /**
     * Presses Next on the open message until it closes.
     */
    static void dismiss()
    {
        for ( int n = 0; n < 20 && i( "pendingAction" ) != 0; n++ )
        {
            press( SOFT_RIGHT );
        }
    }
}
