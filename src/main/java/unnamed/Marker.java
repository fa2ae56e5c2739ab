package unnamed;

/**
 * A weather particle on the 240x320 screen: a rain drop (a short line at screen x,y) that splashes
 * as a ring at world x,y when it lands, or a snow flake (cell `frame` of snow.p).
 */
public final class Marker {

    public int x, y, radius, frame;
    public boolean isCircle;
    private int speed, ground;

    public Marker(int x) {
        this.x = x;
        activate();
    }

    /** Starts again above the screen. */
    public final void activate() {
        if (isCircle) x = Util.random(240, true);
        isCircle = false;
        radius = 0;
        y = -Util.random(320, true);
        speed = 4 + Util.random(6, true);
        ground = 40 + Util.random(270, true);
        frame = Util.random(3, true);
    }

    /** One frame: falls, drifting against the hero's move (mx, my); lands as a ring. */
    public final void update(int mx, int my, int viewX, int viewY) {
        if (isCircle) {
            if (++radius > 4) activate();
            return;
        }
        x -= mx;
        y += speed - my;
        if (x < 0) x += 240;
        else if (x >= 240) x -= 240;
        if (y > ground) {
            isCircle = true;
            x += viewX;
            y += viewY;
        }
    }
}
