package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A pool of reusable floating-text panels; hidden panels are reused before new ones are added.
 */
final class EffectPool
{

	private Vector panels;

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
		initPanels();
	}

	private void initPanels()
	{

		// The initial capacity of 6 means six panels are prebuilt; the Vector then grows by 2 when
		// needed.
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
			// State 1 copies the position and waits in state 3 for selectedIndex frames. State 2
			// then moves the text by scrollLimit (-10) for maxLines (5) frames, rising 50 pixels,
			// and state 0 hides it.
			switch ( panel.state )
			{
				case 1: 
					panel.width = panel.posX; 
					panel.height = panel.posY; 
					panel.state = 3; 
					panel.scrollOffset = panel.maxLines; break;
				case 2:
					if ( panel.scrollOffset > 0 )
					{
						panel.height += panel.scrollLimit;
						panel.scrollOffset += -1;
					}
					else
					{
						panel.enabled = false;
						panel.state = 0;
					}
					break;
				case 3: 
					if ( panel.selectedIndex > 0 ) panel.selectedIndex += -1;
					else
					{
						panel.enabled = true;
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
			if ( panel.enabled ) panel.font.drawString( g, panel.text, panel.width, panel.height, Graphics.HCENTER, Graphics.VCENTER );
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
		// id equals size only when no hidden panel was found, and only then is a new panel added.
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
			// A delay of 3 frames in state 3 before the text shows.
			panel.selectedIndex = 3;
			break;
		}
		if ( id == panels.size() )
		{
			TextPanel panel = newPanel();
			panel.show( text, x, y );
			panel.selectedIndex = 3;
			panels.addElement( panel );
		}
	}

	private TextPanel newPanel()
	{
		// New panels are built with the pool's own text; show replaces it with the spawned text.
		TextPanel panel = new TextPanel( fontName, text.toCharArray(), color, size );
		panel.maxLines = 5;
		panel.scrollLimit = -10;
	
		return panel;
	}
}
