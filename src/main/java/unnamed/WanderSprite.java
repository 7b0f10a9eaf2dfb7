package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A decoration that drifts across a 240 by 320 area, bouncing at the edges and changing heading
 * from time to time.
 */
final class WanderSprite implements GameObject{
    private static Sprite sprite;
	
	private Animator animator;
        //精灵
	private Particle motion;
        //移动
	private int targetX;
	private int targetY;
        private int dirX,dirY;
        //目标地点
	private int speed;
        //速度
	private int state;
        //状态
	private static Random random;
        //随机数产生器
	private int parity;
        //贴图index
	private int idleTimer;
        //滞留计时器
	static final int STATE_WAITING = 2;

    public WanderSprite( int parity )
	{	
		// For non-negative input this is 0 or 1; it picks the animation and adds 100 to the speed
		// range.
		this.parity = parity % 2;
		this.state = 0;
		this.motion = new Particle();
		if ( random == null ) random = new Random();
		// The sprite and the Random are static, so they are created by the first instance and
		// shared by all later ones.
		if ( sprite == null ) sprite = new Sprite( MainCanvas.loadSprite( "/" + MainCanvas.toHex ( 0x0100009F) + ".sprite"), MainCanvas.loadImage( "/" + MainCanvas.toHex ( 0x020000A4) + ".png" ) );
		animator = new Animator( sprite );
		animator.start( this.parity );
		Animator animator2 = animator; 
		int repeats = -1;
		Animator animator3 = animator2;
		animator2.repeatsLeft = repeats;
	}



	public final void reset()
	{
		// The start point is x 50 to 129 and y 120 to 319; the sprite is drawn and updated only
		// once reset has run.
		targetX = randomInt( 80 ) + 50;
		targetY = randomInt( 200 ) + 120;
		moveTo( targetX, targetY );
		state = STATE_WAITING;
	}

	//绘制
	public final void paint( Graphics g )
	{
		if ( state == STATE_WAITING )
			animator.paintAt( g, motion.x, motion.y );
	}

	//更新
	public final void update()
	{
		if ( state == STATE_WAITING )
		{
			WanderSprite this2 = this;
                        WanderSprite this3 = this;
			// 碰到屏幕边缘时反向
			if ( motion.x < 0 ) { Particle particle = this3.motion; Particle particle2 = this3.motion; int velocity= -particle2.velX; Particle particle3 = particle; this3.motion.velX = velocity; }
			else if ( this3.motion.x > 240 ) { Particle particle = this3.motion; Particle particle2 = this3.motion; int velocity= -particle2.velX; Particle particle3 = particle; this3.motion.velX = velocity; }
			else if ( this3.motion.y < 0 ) { Particle particle = this3.motion; Particle particle2 = this3.motion; int velocity= -particle2.velY; Particle particle3 = particle; this3.motion.velY = velocity; }
			else if ( this3.motion.y > 320 ) { Particle particle = this3.motion; Particle particle2 = this3.motion; int velocity = -particle2.velY; Particle particle3 = particle; this3.motion.velY = velocity; }
			this2.motion.advance();
			// The timer counts 0 to 50, so every 51 frames a new heading is picked from the
			// current position.
			if ( this2.idleTimer == 50 )
			{
				this2.moveTo( this2.motion.x, this2.motion.y );
				this2.idleTimer = 0;
			}
			else ++this2.idleTimer;
			this2.animator.advance();
		}
	}

	public final void release(){}

	private void moveTo( int x, int y )
	{
		motion.x = x;
		motion.y = y;
		// The aim point is a random spot on one of the four screen edges.
		switch ( randomInt( 4 ) )
		{
			case 0:
				dirX = randomInt( 240 );
				dirY = 0;
				break;

			case 1:
				dirX = randomInt( 240 );
				dirY = 320;
				break;

			case 2:
				dirY = randomInt( 320 );
				dirX = 0;
				break;

			case 3:
				dirY = randomInt( 320 );
				dirX = 240;
				break;
		}
		// The speed is 100 to 299, or 200 to 399 for parity 1.
		speed = randomInt( 200 ) + 100 + 100 * parity;
		motion.aimAt( dirX, dirY, speed );
		// If either velocity component is zero, velX is set to 1 so the sprite still moves.
		if ( motion.velX * motion.velY == 0 ) { Particle particle = motion; int velocity = 1; this.motion.velX = velocity; }
	}

	/**
	 * Returns 0 to max-1; abs is taken after the remainder, so the sign of nextInt does not
	 * matter.
	 */
	private static int randomInt( int max ) {return Math.abs( random.nextInt() % max );}   
}
