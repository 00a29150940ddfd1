/*
 * Stores one serial key record owned by a LayoutState: read takes the current token word into raw
 * and four 12-byte groups from the next line into packed, and print writes raw through
 * printByteAttr, then the groups as one quoted attribute, separated by spaces.
 */
import java.io.IOException;
import java.io.PrintStream;

public final class SerialKey
{
	public LayoutState owner;
	public byte round;
	public byte length;
	public byte[] packed = new byte[ 4 * 12 ];
	public byte[] raw = new byte[ 23 ];
	
	
	public SerialKey( LayoutState owner, byte round )
	{
		this.owner = owner;
		this.round = round;
	}
	
	
	public final void read( TokenReader t ) throws IOException
	{
		// Keep the current word, then take four 12-byte groups from the next line.
		System.arraycopy( t.wordBuffer, 0, raw, 0, t.valueLength );
		length = (byte) t.valueLength;
		
		t.readLine( false );
		
		for ( int i = 4; --i >= 0; )
		{
			// Source groups start 13 bytes apart, skipping one separator byte after each, so group
			// 2 copies source bytes 26 to 37 into packed bytes 24 to 35.
			System.arraycopy( t.wordBuffer, i * 13, packed, i * 12, 12 );
		}
		
		t.readLine( true );
	}
	
	
	public final void print( PrintStream out ) throws IOException
	{
		TokenReader.printByteAttr( out, ContentLoader.fieldNames[ 8 ], raw, length );
		out.print( ContentLoader.fieldNames[ 9 ] );
		out.write( '=' );
		out.write( '\"' );
		
		for ( int i = 0; i < 4; ++i )
		{
			if ( i != 0 )
			{
				out.write( ' ' );	
			}
			
			out.write( packed, i * 12, 12 );
		}

		out.write( '\"' );
		out.println();		
	}
}
