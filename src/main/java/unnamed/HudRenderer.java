/*
 * Paints the race HUD each frame. paintHud draws the panel, its top piece, the soft-key labels and
 * the digit groups relative to originX and originY. It also draws the centred progress bar with
 * its marker and one dot per active kart. paintGauge draws the vertical nitro gauge at the left
 * edge, sized from the screen height that is left over. Both methods read sprite sizes from
 * GameData and positions from the shared Race and GameScreen state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Draws the in-race HUD overlays (top bar, progress markers, gauge)
public final class HudRenderer
{
	/** Top-left corner of the HUD panel. */
	public static int originX;
	public static int originY;
	
	// ---------------------------------------------------------------------------------
	// HUD overlay (top bar + progress markers)
	// ---------------------------------------------------------------------------------
	public static final void paintHud( Graphics g )
	{
		int offX = originX;
		int offY = originY;

		int panelWidth = GameData.getWidth( 27 );
		int canvasWidth = GameScreen.getScreenWidth();

		int hudX = offX + 55;		
		// The top piece sits directly above the panel, with its bottom edge on originY.
		int hudY = offY - GameData.getHeight( 28 );
		
		int barX = (canvasWidth - GameData.getWidth( 29 ) ) >> 1;		
		int barY = 6;


		GameScreen.drawSprite( 27, offX, offY );
		GameScreen.drawSprite( 28, hudX, hudY );
	
		GameScreen.drawSprite( 29, barX, barY );
		


		int width       = panelWidth;
		int buttonOffsetY = 11;
		int startX      = offX;
		int startY      = offY;
		
		// The two soft-key sprites trade places when swapSoftKeys is set.
		int buttonLeft  = GameScreen.swapSoftKeys ? 39 : 38;
		int buttonRight = GameScreen.swapSoftKeys ? 38 : 39;
			
		startX   += 3;
		// The labels are inset by 3 on each side, so they span the panel width minus 6.
		width    -= 6;

		int start  = startX;
		int finish = startX + width;

		// fix both ends when the panel starts off screen
		if( offX < 0 )
		{
			// This moves start right and finish left by the off-screen amount; offX -10 with a
			// panel width of 100 gives start 3 and finish 77 instead of -7 and 87.
			start  += -offX;
			finish += offX;
		}
		

		// In orientation 1 both labels are right-aligned at finish, one near the top and one the
		// same distance up from the screen bottom.
		if ( GameScreen.orientation == 1 )
		{
			// right
			 GameScreen.drawSpriteAligned( buttonRight, finish, startY + buttonOffsetY,  Graphics.TOP|Graphics.RIGHT );
			// left
			 GameScreen.drawSpriteAligned( buttonLeft, finish, GameScreen.getScreenHeight() - startY - buttonOffsetY,  Graphics.TOP|Graphics.RIGHT );			  
		}
		else
		{
			// left
			GameScreen.drawSprite( buttonLeft, start, startY + buttonOffsetY );
			// right
			GameScreen.drawSpriteAligned( buttonRight, finish, startY + buttonOffsetY,  Graphics.TOP|Graphics.RIGHT );
		}
		
		
		
		offX = barX+3;
		offY = barY;
				
		int markerPos;
		// The marker is drawn only for a positive bar offset; markerPos is still used below even
		// when it is zero or negative.
		if( ( markerPos = Race.toBarOffset( Race.scene.getTrackProgress( Race.markerX ) ) ) > 0 )
		{
			GameScreen.drawSpriteAligned(36, offX + markerPos , offY+1, Graphics.TOP|Graphics.HCENTER );
		}
		
		int drawPos;
		// The karts are walked from last to first, so kart 0, drawn in white, ends up on top of
		// the red ones.
		for( int i = Race.activeCount - 1; i >= 0 ; i-- )
		{
			final Kart kart = Race.entities[ i ];
			
			if( kart.active  )
			{
				drawPos = Race.toBarOffset( Race.scene.getTrackProgress( kart.midX ) );
				
				// While a marker is on the bar, a stopped kart is drawn 2 pixels before it.
				if( markerPos != 0 && kart.stopped )
					drawPos = markerPos - 2;
				
				g.setColor( i == 0 ? 0xffffff : 0xff0000 );
				
				// The two overlapping rects form a small 4 by 4 plus sign.
				g.fillRect( offX + drawPos, offY+3, 4, 2 );
				g.fillRect( offX + drawPos+1, offY+2, 2, 4 );
			}
		}
		
		
		offX = originX;
		offY = originY;
		
		int i = 0;		
		int digitWidth     = GameData.getWidth( 33 );
		// Sprite 33 is a vertical strip of ten digits, each digitHeight tall.
		int digitHeight    = GameData.getHeight( 33) / 10;
		
		int groupCount   = GameData.getHeight( 40);
		

		final int[] digits = Race.hudDigits;
		
		GameScreen.pushClip( GameScreen.frameGraphics );
		
		for( ; i < groupCount ; i++ )
		{
			int x = offX + GameData.getPixel(40, i, 0 );
			int y = offY + GameData.getPixel(40, i, 1 );
			
			// Column 3 is where the group starts in hudDigits and column 4 is how many digits it
			// shows. index keeps advancing through the group's digits.
			int index = GameData.getPixel(40, i, 3 );
			int repeat   =GameData.getPixel(40, i, 4 );
			
			int j = 0;
			
			for( ; j < repeat ; j++ )
			{
				GameScreen.clipBufferTo( x, y,                           digitWidth, digitHeight );
				// The draw is clipped to one cell and the strip is shifted up by digit times
				// digitHeight, so only that digit shows; digit 7 with 12-pixel digits draws the
				// strip 84 pixels higher.
				GameScreen.drawSprite( 33, x, y - ( digitHeight * digits[index++] ) );
				
				x += digitWidth;
			}
		}

		// This restores the clip saved by pushClip, so later drawing is not confined to the last
		// digit cell.
		GameScreen.popClip( GameScreen.frameGraphics );
	}
	
	public static final void paintGauge( Graphics g, Kart player )
	{
		final int barHeight = GameData.getHeight(29);
		final int panelHeight = GameData.getHeight(27);
		final int endHeight = GameData.getPixel(44, 6, 4);
		final int capHeight = GameData.getPixel(44, 7, 4);


		int reservedHeight = capHeight + (endHeight << 1) + panelHeight;
		int reservedWithHudTop = panelHeight + GameData.getHeight(28) + (endHeight << 1) + GameData.getPixel(44, 7, 4);		
		// The larger of the two reserves is kept.
		if( reservedHeight < reservedWithHudTop ) reservedHeight = reservedWithHudTop;

		// 800/1024 ≈ 78% of the height left between the top and bottom margins and reservedHeight.
		final int gaugeHeight = (800 * (((GameScreen.getScreenHeight() - barHeight) - panelHeight) - reservedHeight)) >> 10;

		// The gauge's bottom edge sits reservedHeight above the screen bottom.
		final int gaugeBaseY = (GameScreen.getScreenHeight() - reservedHeight);
		final int gaugeTop = gaugeBaseY - gaugeHeight;		
		// Nitro maps 0..256 to 0..gaugeHeight, then is clamped in case nitro goes above 256.
		int fillHeight = ( gaugeHeight * player.nitro << 10 ) / 256 >> 10;
		// Multiplication binds before the shifts, so fillHeight above is gaugeHeight * nitro /
		// 256; for example, gaugeHeight 156 and nitro 128 give 78.
		if( fillHeight > gaugeHeight ) fillHeight = gaugeHeight;

		int gaugeWidth = GameScreen.getFrameWidth(6);

		int x,y;
		x = 2;
		y = gaugeTop - endHeight;
		

		// Frame 0 of icon 6 caps the top, endHeight above gaugeTop, and frame 1 caps the bottom
		// edge.
		GameScreen.drawIcon(  6 ,x ,y, 0 );
		

		x = 2;
		y = gaugeTop + gaugeHeight;
		
		GameScreen.drawIcon(  6 ,x ,y, 1 );
		

		if(Race.showGaugeCap)
		{
			x = 2;
			y = gaugeTop + gaugeHeight + endHeight + 1;
			
			GameScreen.drawIcon( 7  ,x ,y, 0);
		}
		int gaugeX = 2;
		int gaugeBottom = gaugeTop + gaugeHeight;
		final int[] nitroColors1 = GameData.getInts(31);
		int colorIndex = 0;
		int fillTop = gaugeBottom - fillHeight;
		// Each column takes its own color, so array 31 needs at least gaugeWidth entries.
		for ( int i = gaugeX; i < gaugeX + gaugeWidth; i++)
		{
			g.setColor( nitroColors1[colorIndex++] );
			// The empty part, from gaugeTop down to fillTop, uses the colours of array 31.
			g.drawLine( i, gaugeTop, i, fillTop );
		}
		// The filled part is drawn only when fillHeight is above zero. It uses array 32, which
		// also needs gaugeWidth entries.
		if ( fillTop < gaugeBottom )
		{
			final int[] nitroColors2 = GameData.getInts(32);
			colorIndex = 0;
			for ( int i = gaugeX; i < gaugeX + gaugeWidth; i++)
			{
				g.setColor( nitroColors2[colorIndex++] );
				g.drawLine( i, fillTop, i, gaugeBottom );
			}
		}		
	}
}
