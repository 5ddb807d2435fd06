/**
 * Short vibrations for menu moves and confirms.
 */
public final class Vibration
{
	public final static void vibrate(final int ms)
	{
		Canvas2.instance.display.vibrate(ms);
	}
}
