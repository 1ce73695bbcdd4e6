/*
 * Does a web page's part for JavaAudioApplet, in place of a browser's Java plug-in: the name=value
 * arguments are the page's <param> values, then each line of standard input calls one public
 * method of the applet with string arguments, as the page's script would, and prints what it
 * returns. At the end of input the applet is stopped, as when the page is left.
 *
 *   java -cp "target/classes:target/dependency/*" examples/AppletHost.java lowwater=1 maxbandwidth=16000
 *   Play http://127.0.0.1:8000/song.wav 0
 *   GetAll
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

@SuppressWarnings( "removal" )
public class AppletHost
{
    public static void main( String args[] ) throws Exception
    {
        final Properties params = new Properties();
        for ( String arg : args )
            params.setProperty( arg.substring( 0, arg.indexOf( '=' ) ), arg.substring( arg.indexOf( '=' ) + 1 ) );

        JavaAudioApplet applet = new JavaAudioApplet();
        applet.setStub( new AppletStub()
            {
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return null; }
                public URL getCodeBase() { return null; }
                public String getParameter( String name ) { return params.getProperty( name ); }
                public AppletContext getAppletContext() { return null; }
                public void appletResize( int width, int height ) { }
            } );
        applet.init();

        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        String line;
        while ( ( line = in.readLine() ) != null )
        {
            String words[] = line.trim().split( "\\s+" );
            if ( words[0].isEmpty() )
                continue;

            Class types[] = new Class[ words.length - 1 ];
            Arrays.fill( types, String.class );
            Method method;
            try
            {
                method = JavaAudioApplet.class.getMethod( words[0], types );
            }
            catch ( NoSuchMethodException e )
            {
                System.out.println( "no method " + words[0] + " taking " + types.length + " string arguments" );
                continue;
            }

            Object ret = method.invoke( applet, (Object[]) Arrays.copyOfRange( words, 1, words.length ) );
            if ( ret != null )
                System.out.println( ret );
        }

        applet.Stop();
    }
}
