import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its own thread runs the frame loop: every frame updates the game and then
 * paints it. The soft keys reach GameMidlet.onSoftKey, every other key onKeyPressed with its raw
 * code.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Key bits: 1 up, 2 down, 4 left, 8 right, 16 select, then '1', '3', '*' and '#'.
     */
    public static final int BIT_UP = 1;
    public static final int BIT_DOWN = 2;
    public static final int BIT_LEFT = 4;
    public static final int BIT_RIGHT = 8;
    public static final int BIT_SELECT = 16;
    public static final int BIT_UP_LEFT = 32;
    public static final int BIT_UP_RIGHT = 64;
    public static final int BIT_STAR = 128;
    public static final int BIT_POUND = 256;
    /**
     * The soft key codes of the phone: left -6, right -7.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /**
     * 80 ms a frame, 12.5 frames a second.
     */
    private static final int FRAME_TIME = 80;

    /**
     * The bits of the keys held down now.
     */
    public static int keysHeld;

    private boolean running;
    private boolean paused;

    public GameCanvas()
    {
        setFullScreenMode( true );
    }

    public final void startLoop()
    {
        running = true;
        paused = false;
        new Thread( this ).start();
    }

    public final void pauseLoop()
    {
        paused = true;
        keysHeld = 0;
    }

    public final void resumeLoop()
    {
        paused = false;
    }

    public final void stopLoop()
    {
        running = false;
    }

    public final void run()
    {
        while ( running )
        {
            long start = System.currentTimeMillis();
            if ( !paused )
            {
                // The game state is touched only under the canvas lock, so keys that arrive on the
                // event thread never meet a half-done frame. The lock is not held while painting
                // is waited for.
                synchronized ( this )
                {
                    GameMidlet.updateFrame();
                }
                repaint();
                serviceRepaints();
            }
            try
            {
                Thread.sleep( Math.max( 5, FRAME_TIME - ( System.currentTimeMillis() - start ) ) );
            }
            catch ( InterruptedException e )
            {
            }
        }
    }

    protected final void paint( Graphics graphics )
    {
        synchronized ( this )
        {
            GameMidlet.paint( graphics );
        }
    }

    protected final void keyPressed( int keyCode )
    {
        synchronized ( this )
        {
            keysHeld |= getKeyBits( keyCode );
            if ( keyCode == SOFT_LEFT )
            {
                GameMidlet.onSoftKey( 0 );
            }
            else if ( keyCode == SOFT_RIGHT )
            {
                GameMidlet.onSoftKey( 1 );
            }
            else
            {
                GameMidlet.onKeyPressed( keyCode );
            }
        }
    }

    protected final void keyReleased( int keyCode )
    {
        keysHeld &= ~getKeyBits( keyCode );
    }

    public static final int getKeyBits( int keyCode )
    {
        switch ( keyCode )
        {
        case KEY_NUM2:
            return BIT_UP;
        case KEY_NUM8:
            return BIT_DOWN;
        case KEY_NUM4:
            return BIT_LEFT;
        case KEY_NUM6:
            return BIT_RIGHT;
        case KEY_NUM5:
            return BIT_SELECT;
        case KEY_NUM1:
            return BIT_UP_LEFT;
        case KEY_NUM3:
            return BIT_UP_RIGHT;
        case KEY_STAR:
            return BIT_STAR;
        case KEY_POUND:
            return BIT_POUND;
        case SOFT_LEFT:
        case SOFT_RIGHT:
            return 0;
        }
        if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
        {
            return 0;
        }
        try
        {
            switch ( GameMidlet.canvas.getGameAction( keyCode ) )
            {
            case UP:
                return BIT_UP;
            case DOWN:
                return BIT_DOWN;
            case LEFT:
                return BIT_LEFT;
            case RIGHT:
                return BIT_RIGHT;
            case FIRE:
                return BIT_SELECT;
            }
        }
        catch ( IllegalArgumentException e )
        {
        }
        return 0;
    }
}
