/*
 * Offers a single mixer and answers every call on it and on its lines through dynamic proxies that
 * dispatch on the method name. getMixer builds the mixer proxy once and hands back that same one
 * for any info asked for; the mixer's getLine returns a new SourceDataLine proxy each time, with
 * its own format and open flag. Writes sleep for the time the bytes would take to play, and
 * methods not named fall back to false, zero or null by return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for the tests only: a test machine has none, and without one Java's
 * MIDI synthesizer cannot open, so MicroEmulator's MIDI player would not start. Its one line takes
 * the sound at the pace it would play and drops it.
 */
public final class SilentMixerProvider extends MixerProvider
{
    /**
     * The empty braces make an anonymous subclass, since the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info( "Silent", "tests", "no sound card",
            "1" ) {};
    /**
     * Shared by all provider instances and created on the first getMixer call.
     */
    private static Mixer mixer;

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { INFO };
    }

    public synchronized Mixer getMixer( Mixer.Info info )
    {
        if ( mixer == null )
        {
            mixer = (Mixer) proxy( Mixer.class, null );
        }
        return mixer;
    }

    /**
     * type is the interface to implement; lineInfo is null for the mixer and the line's
     * DataLine.Info for a line. Each call makes a handler with its own format and open state.
     */
    private static Object proxy( Class<?> type, final DataLine.Info lineInfo )
    {
        return Proxy.newProxyInstance( SilentMixerProvider.class.getClassLoader(),
                new Class<?>[] { type }, new InvocationHandler()
                {
                    // 44.1 kHz, 16-bit, stereo, signed, little-endian: 4 bytes per frame until
                    // open passes another format.
                    private AudioFormat format = new AudioFormat( 44100, 16, 2, true, false );
                    private boolean open;

                    public Object invoke( Object self, Method method, Object[] args )
                            throws InterruptedException
                    {
                        String name = method.getName();
                        DataLine.Info sourceInfo = new DataLine.Info( SourceDataLine.class,
                                format );
                        if ( name.equals( "getMixerInfo" ) )
                        {
                            return INFO;
                        }
                        if ( name.equals( "getSourceLineInfo" ) )
                        {
                            return new Line.Info[] { sourceInfo };
                        }
                        if ( name.equals( "isLineSupported" ) )
                        {
                            // Only requests for a SourceDataLine are reported as supported.
                            return ( (Line.Info) args[0] ).getLineClass() == SourceDataLine.class;
                        }
                        if ( name.equals( "getLine" ) )
                        {
                            return proxy( SourceDataLine.class, sourceInfo );
                        }
                        if ( name.equals( "open" ) )
                        {
                            // open() with no arguments keeps the current format; open(format) or
                            // open(format, bufferSize) takes the first argument.
                            if ( args != null && args.length > 0 )
                            {
                                format = (AudioFormat) args[0];
                            }
                            open = true;
                            return null;
                        }
                        if ( name.equals( "close" ) )
                        {
                            open = false;
                            return null;
                        }
                        if ( name.equals( "write" ) )
                        {
                            // args[2] is the byte count of write(buffer, offset, length). At the
                            // default format 4096 bytes sleep 4096000 / (44100 * 4) = 23.2,
                            // truncated to 23 ms, so the synthesizer is held to real-time pace.
                            int length = (Integer) args[2];
                            Thread.sleep( (long) ( length * 1000L
                                    / ( format.getFrameRate() * format.getFrameSize() ) ) );
                            // Reporting every byte as written keeps the caller from retrying a
                            // partial write.
                            return length;
                        }
                        if ( name.equals( "getLineInfo" ) )
                        {
                            return lineInfo != null ? lineInfo : new Line.Info( Mixer.class );
                        }
                        if ( name.equals( "getFormat" ) )
                        {
                            return format;
                        }
                        if ( name.equals( "isOpen" ) || name.equals( "isRunning" )
                                || name.equals( "isActive" ) )
                        {
                            // Running and active simply follow open, so a line counts as running
                            // as soon as it is opened.
                            return open;
                        }
                        if ( name.equals( "getBufferSize" ) || name.equals( "available" ) )
                        {
                            // A fixed 4096 for both buffer size and free space, so a writer always
                            // sees room for a full buffer.
                            return 4096;
                        }
                        if ( name.equals( "getControls" ) )
                        {
                            return new Control[0];
                        }
                        if ( name.equals( "getSourceLines" ) || name.equals( "getTargetLines" ) )
                        {
                            return new Line[0];
                        }
                        if ( name.equals( "getTargetLineInfo" ) )
                        {
                            return new Line.Info[0];
                        }
                        // hashCode and equals use identity so each proxy equals only itself.
                        if ( name.equals( "hashCode" ) )
                        {
                            return System.identityHashCode( self );
                        }
                        if ( name.equals( "equals" ) )
                        {
                            return self == args[0];
                        }
                        // A proxy handler returning null for a primitive return type makes the
                        // call throw a NullPointerException, so boolean, int, long and float get
                        // zero values instead.
                        Class<?> result = method.getReturnType();
                        if ( result == boolean.class )
                        {
                            return false;
                        }
                        if ( result == int.class )
                        {
                            return 0;
                        }
                        if ( result == long.class )
                        {
                            return 0L;
                        }
                        if ( result == float.class )
                        {
                            return 0f;
                        }
                        return null;
                    }
                } );
    }
}
