/*
 * Starts the game on a background thread from the MIDlet constructor; that thread looks up the
 * Display, creates a 128x160 GameCanvas and makes it current. pauseApp and destroyApp forward
 * pause and save to that canvas, and destroyApp then opens the exit URL from Assets when one is
 * set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Realio extends MIDlet implements Runnable {
	private Display display = null;
	private GameCanvas gameScreen = null;
	private boolean firstStart = true;

	public Realio() {
		if(this.firstStart) {
			this.firstStart = false;
			
			try {
				if(this.gameScreen==null) {
					Thread thread = new Thread(this);
					thread.start();
				} 
			} catch (Exception e) {
			}
		}
	}

	public void startApp() {
	}

	public void pauseApp() {
		try{
			if(this.gameScreen != null){
				this.gameScreen.pauseGame();
			}
		}
		catch(Exception e){
			
		}
	}

	/**
	 * If the canvas was never created, saveGame throws and the exception is swallowed, so no exit
	 * URL is requested.
	 */
	public void destroyApp(boolean flag) {
		try {
			this.gameScreen.saveGame();

			if(Assets.exitUrl != null && Assets.exitUrl.length() > 0){
				this.platformRequest(Assets.exitUrl);
			}
		} catch (Exception e) {
			
		}
		// Outside the try, so it runs even when saveGame or the exit request throws.
		this.notifyDestroyed();
	}

	public void alert(String s) {
		
	}

	public void run() {			
		try{
			if(this.display == null){
				this.display = Display.getDisplay(this);
			}
			if(gameScreen == null){
				this.gameScreen = new GameCanvas(this, 128, 160);
			}
			if(this.display != null && this.gameScreen != null){
				this.display.setCurrent(gameScreen);
			}			
		}
		catch(Exception e){
		}
	}
}
