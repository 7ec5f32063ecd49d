/**
 * Holds the screen size that loadProperties hands on, and the screen centre derived from it.
 */
public class Sprite{
	private static int screenWidth;
	private static int screenHeight;
	public static int centreX;
	public static int centreY;

	public static void setScreenSize(int width, int height){
		screenWidth = width;
		screenHeight = height;
	}

	public static void initialize(){
		centreX = screenWidth >> 1;
		centreY = screenHeight >> 1;
	}
}
