/*
 * Keeps a reusable set of floating text panels drawn with a bitmap font. spawn and spawnTimed give
 * the text to the first panel whose isHidden reports hidden, and append a new panel when none is.
 * updateAll, called once per frame, steps every panel through its states, and renderAll draws the
 * visible ones centred on their positions. clearAll releases each panel's font and drops the list,
 * so it has to be the last call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class EffectPool
{

	private Vector panels;

	private String text;

	private int charWidth;

	private int charHeight;

	private String imagePath;

 	public EffectPool( String imagePath, String text, int charWidth, int charHeight )
	{

		this.imagePath = imagePath;
		this.text = text;
		this.charWidth = charWidth;
		this.charHeight = charHeight;
		initPanels();
	}

	private void initPanels()
	{

		// Capacity 6 fixes the loop bound, since six additions never grow the Vector. The pool
		// starts with six panels and grows by one whenever all of them are in use.
		panels = new Vector( 6, 2 );
		for ( int i = 0; i < panels.capacity(); ++i )
		{
			panels.addElement( newPanel() );
		}
	}

	public final void updateAll()
	{
		for ( int i = 0; i < panels.size(); ++i )
		{
			TextPanel panel = (TextPanel) panels.elementAt( i );
			// State 1 copies the position and waits in state 3 for delay frames. State 2
			// then moves the text by riseStep (-10) for riseFrames (5) frames, rising 50 pixels,
			// and state 0 hides it.
			switch ( panel.state )
			{
				case 1: 
					panel.x = panel.posX; 
					panel.y = panel.posY; 
					panel.state = 3; 
					panel.framesLeft = panel.riseFrames; break;
				case 2:
					if ( panel.framesLeft > 0 )
					{
						panel.y += panel.riseStep;
						panel.framesLeft += -1;
					}
					else
					{
						panel.visible = false;
						panel.state = 0;
					}
					break;
				case 3: 
					if ( panel.delay > 0 ) panel.delay += -1;
					else
					{
						panel.visible = true;
						panel.state = 2;
					}
					break;
			}
		}
	}

	public final void renderAll( Graphics g )
	{
		for ( int i = 0; i < panels.size(); ++i )
		{
			TextPanel panel = (TextPanel) panels.elementAt( i );
			if ( panel.visible ) panel.font.drawString( g, panel.text, panel.x, panel.y, Graphics.HCENTER, Graphics.VCENTER );
		}
	}

	public final void clearAll()
	{
		for ( int i = 0; i < panels.size(); ++i )
		{
			TextPanel panel = (TextPanel) panels.elementAt( i );
			panel.font.release();
			panel.font = null;
		}
		// After this, panels is null, so any later call on the pool throws
		// NullPointerException.
		panels.removeAllElements();
		panels = null;
	}

	public final void spawn( String text, int x, int y )
	{
		int id;
		for ( id = 0; id < panels.size(); ++id )
		{
			TextPanel panel = (TextPanel) panels.elementAt( id );
			if ( panel.isHidden() )
			{
				panel.show( text, x, y );
				break;
			}
		}
		// id equals size only when the loop found no hidden panel, because a break leaves it below
		// size.
		if ( id == panels.size() )
		{
			TextPanel panel = newPanel();
			panel.show( text, x, y );
			panels.addElement( panel );
		}
	}

	public final void spawnTimed( String text, int x, int y, int time )
{
		int id = 0;
		while ( id < panels.size() )
		{
			TextPanel panel = (TextPanel) panels.elementAt( id );
			if ( !panel.isHidden() ) { ++id; continue; }
			panel.show( text, x, y );
			// Once the panel reaches state 3, this delay holds it there for three more updateAll
			// calls before it turns visible.
			panel.delay = 3;
			break;
		}
		if ( id == panels.size() )
		{
			TextPanel panel = newPanel();
			panel.show( text, x, y );
			panel.delay = 3;
			panels.addElement( panel );
		}
	}

	private TextPanel newPanel()
	{
		// Every panel is built with the pool's image path and character set, which is why clearAll
		// releases the fonts one by one.
		TextPanel panel = new TextPanel( imagePath, text.toCharArray(), charWidth, charHeight );
		panel.riseFrames = 5;
		panel.riseStep = -10;
	
		return panel;
	}
}
