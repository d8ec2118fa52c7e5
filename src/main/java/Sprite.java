/*
 * Builds game objects by copying a numbered template, reads their start properties and frame data
 * from a stream, and on each update runs up to two step scripts that set or add velocity and may
 * switch the drawing variant before moving. A template's variants are shared with every copy; its
 * animation arrays are shared with the first copy and cloned for later ones, because scripts keep
 * their cursor and tick counter inside those arrays. Drawing looks up frame rectangles and images
 * in GMIDlet's tables and turns or mirrors them by the facing that computeDirection derives from
 * velocity. Bounds from the variant header serve a box test and a fixed-point circle test.
 * initSprites must create the template table, and its slots must hold templates, before any copy
 * is made.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	/**
	 * Shared generator seeded with the current time, so sequences differ between runs.
	 */
	public static Random		random = new Random( System.currentTimeMillis() );

	/**
	 * Facings are 0 north, 1 east, 2 south and 3 west; north has no constant and appears as a
	 * literal 0.
	 */
	private static final int			DIRECTION_S = 2;
	private static final int			DIRECTION_W = 3;
	private static final int			DIRECTION_E = 1;
	
	private static final int			DRAW_ANCHOR = Graphics.TOP | Graphics.LEFT;
	/**
	 * The low four bits of a path type pick how a step changes velocity (0 sets it, 1 adds to it);
	 * bit 16 lets steps switch the variant.
	 */
	private static final int			TRAJ_MASK = 15;
	/**
	 * End-flag bits in header slot 5: 2 kills the sprite and 4 stops it; stepScript also checks 8
	 * (notify the game) and 16 (stop the queued script).
	 */
	private static final int			DISAPPEARS_MASK = 2;
	private static final int			AUTODEACTIVATE_MASK = 4;
	
	// each animation starts with a 9 short header:
	// [0] offset of the next step, [1] ticks left, [2] repeats done,
	// [3] repeat limit, [4] trajectory type, [5] end flags
	public short[ ][]	animations;
	
	public short[]						currentAnim;
	public short[]						queuedAnim;
	
	public int							variant;
	public int							direction;
	/**
	 * A value of 0..3 overrides the velocity-derived facing in drawing, bounds and
	 * computeDirection; -1 means no override.
	 */
	public int							forcedDirection = -1;
	public int							posX;
	public int							posY;
	public int							velX;
	public int							velY;
	public int							startVelX = 0;
	public int							startVelY = 0;
	public int							maxSpeed = 5;
	/**
	 * Lifetime in updates; zero or negative means unlimited.
	 */
	public int							maxTicks = -1;
	public int							tickCount = 0;
	public boolean						alive = true;
	public short						startX;
	public short						startY;
	public int							power = 100;
	public boolean						active = false;
	public int							elapsed;
	public int							spriteIndex;
	/**
	 * Each variant has 5 header bytes (kind, left, top, right, bottom bound), then 4 bytes per
	 * drawn part: x offset, y offset and a two-byte frame index.
	 */
	public byte[ ][]		variants;
	public int							level;
	/**
	 * When true, drawing uses the image at the frame's own index and loadImages passes the
	 * sprite's level; otherwise the level selects a later image slot.
	 */
	public boolean						levelLocked = false;
	public boolean						inFront = false;
	public int							animIndex = -1;
	/**
	 * On a template this counts the copies made from it; each copy holds the count seen when it
	 * was made, so only the first copy gets 1.
	 */
	public int							refCount = 0;
	/**
	 * One bit per drawn part, lowest bit for the first part; -1 draws them all.
	 */
	public int							layerMask = -1;

	public static Sprite[]				sprites;

	public Sprite() {}
	
	public Sprite( Sprite src )
	{
		copyFrom( src );
	}

	public Sprite( int templateIndex )
	{
		copyFrom( sprites[ templateIndex ] );
	}
	
	public void readFrom( DataInputStream in ) throws IOException
	{
		// The first byte picks the template, and copying it bumps that template's copy count
		// before the stream records override fields.
		spriteIndex = in.readByte();
	
		copyFrom( sprites[ spriteIndex ] );
		// Level is cleared so that only a key-11 record sets it, even when the template had one.
		level = 0;
			
		// property records: a key byte followed by its value
		short states = in.readShort();
		while ( --states >= 0 )
		{
			switch ( in.readByte() )
			{
			case 5:
				alive = in.readBoolean();
				break;

			case 1:
				startX = in.readShort();
				break;

			case 2:
				startY = in.readShort();
				break;

			case 3:
				startVelX = in.readByte();
				break;

			case 4:
				startVelY = in.readByte();
				break;

			// Keys 8 and 10 both set maxSpeed.
			case 8:
				maxSpeed = in.readByte();
				break;
				
			case 10:
				maxSpeed = in.readByte();
				break;
				
			case 9:
				// A byte of 3 gives a power of 300.
				power = 100 * in.readByte();
				break;
				
			case 11:
				level = in.readByte();
				break;
				
			case 0:
				maxTicks = in.readShort();
				break;
				
			case 12:
			inFront = in.readBoolean();
				break;
			}
		}
	}
	
	public final void readFrames( DataInputStream in ) throws IOException
	{
		// After the variant count comes, for each variant, a part count and then the header plus
		// parts; 2 parts give a 13-byte array.
		final int total = in.readShort();

		variants = new byte[ total ][];
		for ( int i = 0; i < total; i++ )
		{
			final byte[] v = new byte[ 5
			                            + 4 * in.readShort() ];

			in.readFully( v );
			variants[ i ] = v;
		}

		// Each animation gives its step count, path type, repeat limit and end flags, then its
		// step shorts. Type-4 steps are 2 shorts (ticks, variant); other types use 4 (ticks, dx,
		// dy, variant), so 3 steps of type 0 make 9 + 12 = 21 shorts.
		animations = new short[ in.readShort() ][];
		for ( int i = 0; i < animations.length; i++ )
		{
			final int len = in.readShort();
			final byte pathType = in.readByte();
			final short[] anim = new short[ 9 + len * ( pathType != 4 ? 4 : 2 ) ];
			anim[ 4 ] = pathType;
			
			anim[ 3 ] = in.readByte();
			anim[ 5 ] = in.readByte();
			
			// Cursor and tick counter start at -1, so stepScript ignores the animation until
			// setAnimation arms it.
			anim[ 0 ] = -1;
			anim[ 1 ] = -1;
			
			final int SEQ_HDR = 9;
			for ( int o = SEQ_HDR; o < anim.length; o++ )
				anim[ o ] = in.readShort();

			anim[ 6 ] = Short.MAX_VALUE;
			animations[ i ] = anim;
		}
	}
	
	public final void loadImages()
	{
		// Nothing loads while refCount is 0; each part's frame record names an image, and an image
		// whose flags are still 0 is read from "/s" plus its offset from GMIDlet.imageBase.
		if ( refCount > 0 )
		{
			for ( int i = 0; i < variants.length; i++ )
			{
				final byte[] v = variants[ i ];
				int part = 5;
				while ( part < v.length )
				{
					// skip the x/y offset of the part
					part += 2;
					final int frameIndex = (short) ( unsignedByte( v[ part++ ] ) << 8 ) | unsignedByte( v[ part++ ] );
					final byte imageIndex = GMIDlet.spriteData[ frameIndex * 5 + 4 ];
					if ( GMIDlet.imageFlags[ imageIndex ] == 0 )
					{
						final int sheet = imageIndex - GMIDlet.imageBase;
						final DataInputStream in = new DataInputStream( GMIDlet.openResource( getClass(), "/s" + sheet ) );
						int loadLevel = -1;
						if ( levelLocked )
							loadLevel = level;
						try
						{
							GMIDlet.loadImageFrames( in, imageIndex, loadLevel );
							in.close();
						}
						catch ( IOException e ) {}
					}
				}
			}
		}
	}
	
	public final void start()
	{
		elapsed = 0;
		active = true;
		tickCount = 0;
	}
	
	public final void stop()
	{
		active = false;
	}
	
	/**
	 * Axis-aligned box test on facing-adjusted bounds; touching edges count, so a right edge of 10
	 * against a left edge of 10 returns true.
	 */
	public final boolean overlaps( Sprite s )
	{
		if ( ( posX + getBoundRight() >= s.posX + s.getBoundLeft() ) &&
		     ( posX + getBoundLeft() <= s.posX + s.getBoundRight() ) &&
		     ( posY + getBoundBottom() >= s.posY + s.getBoundTop() ) &&
		     ( posY + getBoundTop() <= s.posY + s.getBoundBottom() ) )
		{
			return true;		
		}
		
		return false;
	}
	
	public final boolean collides( Sprite s )
	{
		final int dx = Math.abs( posX - s.posX ), dy = Math.abs( posY - s.posY );
		// Right bounds act as the two radii, shifted by 8 since the battle bodies it is called for
		// hold 8.8 fixed-point positions.
		final int hyp = fixedSqrt( fixedMul( dx, dx ) + fixedMul( dy, dy ) );
		if ( hyp < ( getBoundRight() + s.getBoundRight() ) << 8 )
		{
			return true;		
		}
		
		return false;
	}
	
	/**
	 * 8.8 fixed-point product computed in a long so the intermediate can't overflow: 384 * 512
	 * (1.5 * 2.0) gives 768 (3.0).
	 */
	public static final int fixedMul( int a, int b )
	{
		final long r = (long) a * b;
		return (int) ( r >> 8 );
	}
	
	/**
	 * 8.8 quotient, so 512 / 256 (2.0 / 1.0) gives 512; a b of 0 throws ArithmeticException.
	 */
	public static final int fixedDiv( int a, int b )
	{
		return (int) ( ( ( (long) a ) << 16 ) / b >> 8 );
	}
	
	/**
	 * Newton's method for an 8.8 root, starting at (val + 1.0) / 2 and running eight rounds: for
	 * 1024 (4.0), r goes 640, 524, 512 and then stays at 512 (2.0).
	 */
	public static final int fixedSqrt( int val )
	{
		if ( val == 0 )
			return 0;
		
		int r = ( val + ( 1 << 8 ) ) >> 1;
		for ( int i = 0; i < 8; i++ )
			r = ( r + fixedDiv( val, r ) ) >> 1;

		return r;
	}
	
	/**
	 * Draws each part of the current variant whose layerMask bit is set, at the scrolled position,
	 * and returns false in every case; inactive or dead sprites draw nothing.
	 */
	public boolean draw( int scrollX, int scrollY )
	{
		if ( !active || !alive )
			return false;

		final int dispX = scrollX + posX;
		final int dispY = scrollY + posY;

		int trf = 0;

		int n = 0;
		// The facing is stored here, so the bounds and collision tests use the value from the last
		// draw or reset.
		direction = computeDirection();

		
		final byte[] v = variants[ variant ];
		final byte base = v[ 0 ];
		
		// drawRegion transforms: kind 3 flips south (TRANS_MIRROR_ROT180), kind 2 mirrors west
		// (TRANS_MIRROR), and kind 4, drawn facing north, turns clockwise to face east, south or west.
		switch ( direction )
		{
		case 1:
			if ( base == 4 )
				trf = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
			break;

		case 2:
			if ( base == 3 )
				trf = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
			else if ( base == 4 )
				trf = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
			break;
			
		case 3:
			if ( base == 2 )
				trf = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			else if ( base == 4 )
				trf = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
			break;
		}
			
		
		// layer doubles for each part, so part k tests bit k of layerMask; a skipped part still
		// advances the byte offset by 4.
		int layer = 1;
		for ( int part = 5; part < v.length; layer <<= 1 )
		{
			if ( ( layerMask & layer ) == 0 )
			{
				part += 4;
				continue;
			}
			
			int offX = v[ part++ ];
			int offY = v[ part++ ];

			// Frame index 300 (bytes 1, 44) starts at spriteData[1500].
			final int frameIndex = (short) ( unsignedByte( v[ part++ ] ) << 8 ) | unsignedByte( v[ part++ ] );
			// frame record: src x, src y, width, height, image index
			n = frameIndex * 5;
			
			final int srcX = unsignedByte( GMIDlet.spriteData[ n ] );
			final int srcY = unsignedByte( GMIDlet.spriteData[ n + 1 ] );
			final int srcW = GMIDlet.spriteData[ n + 2 ];
			final int srcH = GMIDlet.spriteData[ n + 3 ];
			
			final int imageIndex = GMIDlet.spriteData[ n + 4 ];
			
			
    	// The low 7 flag bits count the image's levels. A level at or past that count falls back
    	// to 0, and unless the sprite is level-locked, the image is taken that many slots after
    	// imageIndex.
    	final int fl = GMIDlet.imageFlags[ imageIndex ];
  		final int numLevels = fl & 0x7f;
  		
			final int dispLevel = ( level >= numLevels ? 0 : level );   			
  		final int levelBit = ( levelLocked ? 0 : dispLevel );
  		  			
			final Image img = GMIDlet.images[ imageIndex + levelBit ];
			
			
			// For kinds 2, 4 and 8 the part offset is mirrored along with the image: facing west,
			// offX 5 with width 10 becomes -15, spanning -15..-5 instead of 5..15.
			if ( base == 2 || base == 4 || base == 8 )
			{
				switch ( direction )
				{
				case 2:
					offY = -offY - srcH;
					break;

				case 3:
					offX = -offX - srcW;
					break;
				}
			}
			
			GMIDlet.graphics.drawRegion( img, srcX, srcY, srcW, srcH,
					trf, offX + dispX, offY + dispY, DRAW_ANCHOR );
		}

		return false;
	}

	/**
	 * Returns the facing for the current velocity without storing it; only a forced facing is
	 * stored. Kind 2 faces only east or west, kind 3 only north or south, and kind 4 follows the
	 * larger velocity axis, with ties going vertical. Zero velocity keeps the last facing, or
	 * falls back to west or north when that facing isn't allowed for the kind.
	 */
	public final int computeDirection()
	{
		if ( forcedDirection >= 0 )
			return direction = forcedDirection;
		
		int newDir = direction;
		
		final byte srcVar = variants[ variant ][ 0 ];
		switch ( srcVar )
		{
		case 2:
			if ( velX != 0 )
				newDir = velX < 0 ? DIRECTION_W : DIRECTION_E;
			else if ( newDir != DIRECTION_E && newDir != DIRECTION_W )
				newDir = DIRECTION_W;
			
			break;

		case 3:
			if ( velY != 0 )
				newDir = velY < 0 ? 0 : DIRECTION_S;
			else if ( newDir != DIRECTION_S && newDir != 0 )
				newDir =  0;
			
			break;
						
		case 4:
			if ( Math.abs( velY ) >= Math.abs( velX ) )
			{
				if ( velY != 0 )
					newDir = velY < 0 ? 0 : DIRECTION_S;
			}
			else if ( velX != 0 )
				newDir = velX < 0 ? DIRECTION_W : DIRECTION_E;
		}

		return newDir;
	}
	
	/**
	 * With maxTicks 3, the sprite dies and stops on the fourth update after start, when tickCount
	 * reaches 4.
	 */
	public void update()
	{
		if ( !active )
			return;

		stepScript( currentAnim );
		stepScript( queuedAnim );
		
		posX += velX;
		posY += velY;
		
		tickCount++;

		if ( ( maxTicks > 0 ) && ( tickCount > maxTicks ) )
		{
			alive = false;
			stop();
		}
	}
	
	/**
	 * An index past the table is ignored, and -1 clears the chosen slot. Whichever slot is set,
	 * the main script's cursor is zeroed so stepScript skips it. A chosen script gets cursor 9 and
	 * tick 0, so its first step is read on the next update; it is armed in place, so a script held
	 * by both slots restarts in both.
	 */
	public final void setAnimation( int index, boolean queued )
	{
		if ( index >= animations.length )
			return;

		if ( currentAnim != null )
		{
			currentAnim[ 0 ] = 0;
		}
		
		short[] anim = null;
		if ( index == -1 )
			anim = null;
		else
		{
			anim = animations[ index ];
			anim[ 0 ] = 9;
			anim[ 2 ] = 0;
			anim[ 1 ] = 0;
		}

		if ( queued )
			queuedAnim = anim;
		else
		{
			currentAnim = anim;
			animIndex = index;
		}
	}
	
	/**
	 * For scripts whose steps carry variants, picks the variant stored in step dir, so dir 2 of a
	 * 4-short script reads short 9 + 3 + 8 = 20; other scripts leave variant unchanged.
	 */
	public final void selectVariant( int anim, int dir )
	{
		final short[] active = animations[ anim ];
		if ( ( active[ 4 ] & 16 ) > 0 ||
			   active[ 4 ] == 4 )
		{
			final int dirOffset;
			if ( active[ 4 ] != 4 )
				dirOffset = 9 + 3 + dir * 4;
			else
				dirOffset = 9 + 1 + dir * 2;
			variant = active[ dirOffset ];
		}
	}
	
	/**
	 * A cursor of 0 or less means the script isn't running. The tick counter drops on each call,
	 * and a new step is read only when it reaches -1, so a step with ticks 3 holds for 4 updates.
	 */
	public final void stepScript( short[] anim )
	{
		if ( anim == null || anim[ 0 ] <= 0 )
			return;
	
		do
		{
			if ( --anim[ 1 ] != -1 )
				return;
		
			short[] forceAnim;
		
			// The cursor has reached the end, so one pass is done. A limit above 0 ends the script
			// after that many passes and applies the end flags; a limit of 0 or less loops
			// forever.
			if ( anim[ 0 ] == anim.length )
			{
				anim[ 2 ]++;
				if ( anim[ 2 ] >= anim[ 3 ] &&
						anim[ 3 ] > 0 )
				{
					anim[ 0 ] = 0;
					
					if ( ( anim[ 5 ] & DISAPPEARS_MASK ) > 0 )
					{
						alive = false;
					}
					if ( ( anim[ 5 ] & AUTODEACTIVATE_MASK ) > 0 )
					{
						stop();
					}
					if ( ( anim[ 5 ] & 16 ) > 0 )
					{
						forceAnim = queuedAnim;
						Sprite.stopAnim( forceAnim );
					}
					if ( ( anim[ 5 ] & 8 ) > 0 )
						Game.activeGame.onAnimationEnd( this );
					return;
				}
				// start the steps over again
				anim[ 0 ] = 9;
				
				// Resetting ticks to 0 lets the continue read the first step in this same call;
				// for types 2 and 3 the counter drops to -2 and the call returns.
				if ( anim[ 4 ] != 2 && anim[ 4 ] != 3 )
					anim[ 1 ] = 0;
				continue;
			}
			
			final byte traj = (byte) anim[ 4 ];
	
			{
				anim[ 1 ] = anim[ anim[ 0 ] ];
					anim[ 0 ]++;
			}

			int dx = 0;
			short dy = 0;
			if ( traj != 4 )
			{
				dx = anim[ anim[ 0 ]++ ];
				dy = anim[ anim[ 0 ]++ ];
			}
	
			// Every step holds its variant short; only bit 16 and path type 4 apply it.
			if ( ( traj & 16 ) > 0 || traj == 4 )
				variant = anim[ anim[ 0 ]++ ];
			else
				anim[ 0 ]++;
			
			// dx is given for facing east; a kind-2 variant facing west negates it, so the script
			// moves the sprite forward either way.
			if ( variants[ variant ][ 0 ] == 2 )
			{
				final int absDir = computeDirection();
				if ( absDir == DIRECTION_W )
					dx = -dx;
			}
			
			// Modes other than 0 and 1 leave velocity alone. Velocity set here bypasses
			// setVelocity, so maxSpeed does not clamp it.
			switch ( traj & TRAJ_MASK )
			{
			case 0:
				velX = dx;
				velY = dy;
				break;
				
			case 1:
				velX += dx;
				velY += dy;
				break;
				
			}
		} while ( true );
	}

	/**
	 * A cursor of -1 makes stepScript ignore the script until setAnimation arms it again.
	 */
	public static final void stopAnim( short[] anim )
	{
		if ( anim != null )
			anim[ 0 ] = -1;
	}
	
	public final void moveBy( int dx, int dy )
	{
		setVelocity( velX + dx, velY + dy );
	}
	
	/**
	 * Clamps each axis on its own: with maxSpeed 5, (8, -7) becomes (5, -5).
	 */
	public final void setVelocity( int vx, int vy )
	{
		velX = vx;
        if ( velX > maxSpeed )
        	velX = maxSpeed;
        else if ( velX < -maxSpeed )
        	velX = -maxSpeed;
        
        velY = vy;
        if ( velY > maxSpeed )
            velY = maxSpeed;
        else if ( velY < -maxSpeed )
        	velY = -maxSpeed;
	}
	
	/**
	 * Disarms every script and clears both slots, but only when animations exist. The forced
	 * facing is dropped before recomputing, so the facing comes from the start velocity.
	 */
	public final void reset()
	{
		posX = startX;
		posY = startY;
		velX = startVelX;
		velY = startVelY;
		
		if ( animations != null )
		{
			for ( int i = 0; i < animations.length; i++ )
			{
				animations[ i ][ 0 ] = 0;
				animations[ i ][ 1 ] = 0;
			}
			
			animIndex = -1;
			currentAnim = queuedAnim = null;
		}
		
		forcedDirection = -1;
		direction = computeDirection();
	}
	

	/**
	 * Facing west mirrors the box about the origin, so left 2 and right 10 become -10 and -2. An
	 * out-of-range variant prints a message and yields 0, and the other bound getters do the same.
	 */
	public final int getBoundLeft()
	{
		if ( variant >= variants.length )
		{
			System.out.println( "ASSERT: spatne zvolena varianta " + variant );
			return 0;
		}
		
		final int dir = forcedDirection == -1 ? direction : forcedDirection;
		if ( dir == Sprite.DIRECTION_W )
			return -variants[ variant ][ 3 ];

		return variants[ variant ][ 1 ];
	}
	
	public final int getBoundTop()
	{
		if ( variant >= variants.length )
		{
			System.out.println( "ASSERT: spatne zvolena varianta " + variant );
			return 0;
		}

		return variants[ variant ][ 2 ];
	}
	
	public final int getBoundRight()
	{
		if ( variant >= variants.length )
		{
			System.out.println( "ASSERT: spatne zvolena varianta " + variant );
			return 0;
		}

		final int dir = forcedDirection == -1 ? direction : forcedDirection;
		if ( dir == Sprite.DIRECTION_W )
			return -variants[ variant ][ 1 ];

		return variants[ variant ][ 3 ];
	}

	/**
	 * One is subtracted so the bottom is an inclusive edge, like the others in overlaps: 16 gives
	 * 15.
	 */
	public final int getBoundBottom()
	{
		if ( variant >= variants.length )
		{
			System.out.println( "ASSERT: spatne zvolena varianta " + variant );
			return 0;
		}

		return variants[ variant ][ 4 ] - 1;
	}
	
	
	public static final void initSprites( int numTemplates )
	{
		sprites = new Sprite[ numTemplates ];
	}

	/**
	 * Fails before copying if src's spriteIndex names no template. The copy count on the template
	 * rises by one: the first copy shares src's animation arrays, while later ones clone them,
	 * including any cursor and tick state they hold.
	 */
	public final void copyFrom( Sprite src )
	{
		spriteIndex = src.spriteIndex;

		if ( spriteIndex < 0 || spriteIndex >= sprites.length )
			throw new IllegalArgumentException( "ERROR: sprite index " + spriteIndex + " nenalezen" );
		
		level = src.level;
		variants = src.variants;

		alive = src.alive;
		posX = src.posX;
		posY = src.posY;
		velX = src.velX;
		velY = src.velY;
		startX = src.startX;
		startY = src.startY;
		startVelX = src.startVelX;
		startVelY = src.startVelY;
		maxSpeed = src.maxSpeed;
		maxSpeed = src.maxSpeed;
		power = src.power;
		maxTicks = src.maxTicks;

		refCount = ++Sprite.sprites[ spriteIndex ].refCount;

		if ( refCount > 1 )
		{
			animations = new short[ src.animations.length ][];

			for ( int i = 0; i < animations.length; i++ )
			{
				animations[ i ] = new short[ src.animations[ i ].length ];
				System.arraycopy( src.animations[ i ], 0, animations[ i ], 0, animations[ i ].length );
			}
		}
		else
		{
			animations = src.animations;
		}
	}

	/**
	 * Walks from the end, so index 0 is drawn last and lands on top; a back pass and a front pass
	 * together give each sprite one chance to draw.
	 */
	public static final void drawLayer( Sprite[] layer, int relX, int relY, boolean frontLayer )
	{
		for ( int k = layer.length - 1; k >= 0; k-- )
		{
			if ( frontLayer && layer[ k ].inFront ||
				!frontLayer && ! layer[ k ].inFront )
			{
				layer[ k ].draw( relX, relY );
			}
		}
	}
	
	/**
	 * Reads a byte as 0..255, so -1 gives 255.
	 */
	public static final int unsignedByte( byte b )
	{
		return b < 0 ? 256 + b : b;
	}

}
