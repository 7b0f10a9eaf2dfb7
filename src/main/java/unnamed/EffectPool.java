package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A pool of reusable floating-text panels; hidden panels are reused before new ones are added.
 */
final class EffectPool
{

	private Vector particles;

	private String text;

	private int color;

	private int size;

	private String fontName;

 	public EffectPool( String fontName, String text, int color, int size )
	{

		this.fontName = fontName;
		this.text = text;
		this.color = color;
		this.size = size;
		initParticles();
	}

	private void initParticles()
	{

		// The initial capacity of 6 means six panels are prebuilt; the Vector then grows by 2 when
		// needed.
		particles = new Vector( 6, 2 );
		for ( int i = 0; i < particles.capacity(); ++i )
		{
			TextPanel psi = newParticle();
			particles.addElement( psi );
		}
	}

	public final void updateAll()
	{
		for ( int i = 0; i < particles.size(); ++i )
		{
			TextPanel psi = (TextPanel) particles.elementAt( i );
			// State 1 copies the position and waits in state 3 for delay frames. State 2
			// then moves the text by riseStep (-10) for riseFrames (5) frames, rising 50 pixels,
			// and state 0 hides it.
			switch ( psi.state )
			{
				case 1: 
					psi.x = psi.posX; 
					psi.y = psi.posY; 
					psi.state = 3; 
					psi.framesLeft = psi.riseFrames; break;
case 2: TextPanel psi2 = psi; if ( psi.framesLeft > 0 ) { psi2.y += psi2.riseStep; psi2.framesLeft += -1; } else { TextPanel psi3 = psi2; psi2.visible = false; psi3.state = 0; } break;
				case 3: 
					if ( psi.delay > 0 ) psi.delay += -1;
					else
					{
						psi.visible = true;
						psi.state = 2;
					}
					break;
			}
		}
	}

	public final void renderAll( Graphics g )
	{
		for ( int i = 0; i < particles.size(); ++i )
		{
			TextPanel psi = (TextPanel) particles.elementAt( i );
			Graphics g2 = g; 
			TextPanel psi2 = psi; 
			if ( psi.visible ) psi2.font.drawString( g2, psi2.text, psi2.x, psi2.y, 1, 2 );
		}
	}

	public final void clearAll()
	{
		for ( int i = 0; i < particles.size(); ++i )
		{
			TextPanel psi = (TextPanel) particles.elementAt( i );
			psi.font.release();
			psi.font = null;
		}
		// After this, particles is null, so any later call on the pool throws
		// NullPointerException.
		particles.removeAllElements();
		particles = null;
	}

	public final void spawn( String text, int x, int y )
	{
		int id;
		for ( id = 0; id < particles.size(); ++id )
		{
			TextPanel psi = (TextPanel) particles.elementAt( id );
			if ( psi.isHidden() )
			{
				psi.show( text, x, y );
				break;
			}
		}
		// id equals size only when no hidden panel was found, and only then is a new panel added.
		if ( id == particles.size() )
		{
			TextPanel psi = newParticle();
			psi.show( text, x, y );
			particles.addElement( psi );
		}
	}

	public final void spawnTimed( String text, int x, int y, int time )
{
		int id = 0;
		while ( id < particles.size() )
		{
			TextPanel psi = (TextPanel) particles.elementAt( id );
			if ( !psi.isHidden() ) { ++id; continue; }
			psi.show( text, x, y );
			// A delay of 3 frames in state 3 before the text shows.
			TextPanel psi2 = psi; int delay = 3; psi2.delay = delay; 
			break;
		}
		if ( id == particles.size() )
		{
			TextPanel psi = newParticle();
			psi.show( text, x, y );
			TextPanel psi3 = psi; int delay = 3; psi3.delay = delay;
			particles.addElement( psi );
		}
	}

	private TextPanel newParticle()
	{
		// New panels are built with the pool's own text; show replaces it with the spawned text.
		TextPanel psi = new TextPanel( fontName, text.toCharArray(), color, size );
		TextPanel psi2 = psi; 
		TextPanel psi3 = psi; int step = -10; psi3.riseFrames = 5; psi3.riseStep = -10; 
	
		return psi2;
	}
}
