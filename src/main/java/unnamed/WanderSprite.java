/*
 * Draws a looping animated sprite that drifts around a 240 by 320 area. reset picks a random start
 * point and aim and switches it to the moving state. update bounces the Particle off the edges,
 * advances it, and every 51 calls re-aims from the current spot, while paint draws only while
 * moving. The sprite and Random are static, created by the first instance and shared.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class WanderSprite implements GameObject{
    private static Sprite sprite;
	
	private Animator animator;
        //精灵
	private Particle motion;
        //移动
	private int startX;
	private int startY;
        private int targetX,targetY;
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
	static final int STATE_MOVING = 2;

    /**
     * parity is reduced mod 2, passed to animator.start, and used as a +100 speed bonus in moveTo.
     */
    public WanderSprite( int parity )
	{	
		this.parity = parity % 2;
		this.state = 0;
		this.motion = new Particle();
		if ( random == null ) random = new Random();
		if ( sprite == null ) sprite = new Sprite( MainCanvas.loadSprite( "/" + MainCanvas.toHex ( 0x0100009F) + ".sprite"), MainCanvas.loadImage( "/" + MainCanvas.toHex ( 0x020000A4) + ".png" ) );
		animator = new Animator( sprite );
		animator.start( this.parity );
		animator.repeatsLeft = -1;
	}



	public final void reset()
	{
		// The start point spans x 50..129 and y 120..319.
		startX = randomInt( 80 ) + 50;
		startY = randomInt( 200 ) + 120;
		moveTo( startX, startY );
		state = STATE_MOVING;
	}

	//绘制
	public final void paint( Graphics g )
	{
		if ( state == STATE_MOVING )
			animator.paintAt( g, motion.x, motion.y );
	}

	//更新
	public final void update()
	{
		// Only the first matching edge test in the else-if chain flips a velocity each update, so
		// x edges take precedence over y edges.
		if ( state == STATE_MOVING )
		{
			// 碰到屏幕边缘时反向
			if ( motion.x < 0 ) motion.velX = -motion.velX;
			else if ( motion.x > 240 ) motion.velX = -motion.velX;
			else if ( motion.y < 0 ) motion.velY = -motion.velY;
			else if ( motion.y > 320 ) motion.velY = -motion.velY;
			motion.advance();
			// idleTimer counts 0..50, so a new random target is chosen every 51 updates, starting
			// from the current position.
			if ( idleTimer == 50 )
			{
				moveTo( motion.x, motion.y );
				idleTimer = 0;
			}
			else ++idleTimer;
			animator.advance();
		}
	}

	public final void release(){}

	private void moveTo( int x, int y )
	{
		motion.x = x;
		motion.y = y;
		// The target is a random point on one of the four edges: top, bottom, left or right.
		switch ( randomInt( 4 ) )
		{
			case 0:
				targetX = randomInt( 240 );
				targetY = 0;
				break;

			case 1:
				targetX = randomInt( 240 );
				targetY = 320;
				break;

			case 2:
				targetY = randomInt( 320 );
				targetX = 0;
				break;

			case 3:
				targetY = randomInt( 320 );
				targetX = 240;
				break;
		}
		// Speed is 100..299, or 200..399 when parity is 1.
		speed = randomInt( 200 ) + 100 + 100 * parity;
		motion.aimAt( targetX, targetY, speed );
		// If either velocity component is zero, velX is set to 1.
		if ( motion.velX * motion.velY == 0 ) motion.velX = 1;
	}

	/**
	 * Returns 0..max-1, because the remainder's magnitude is below max.
	 */
	private static int randomInt( int max ) {return Math.abs( random.nextInt() % max );}   
}
