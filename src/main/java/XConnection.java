/*
 * MIDlet entry point that keeps the single GameCanvas in a static field and switches the display
 * between it and a name-entry form. The constructor builds the canvas and shows it. showScreen
 * with a non-zero screen shows the form and remembers a Unit to resume afterwards. When OK is
 * pressed with a non-empty name, commandAction stores the name in this class and in GameCanvas,
 * calls skipMotion on the remembered unit, starts the game and returns to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet implements CommandListener {

    public static GameCanvas canvas;

    public Command okCommand;

    private static TextField nameField;

    public static String playerName = "";

    public Unit pendingHandler;

    public XConnection() {
        canvas = new GameCanvas(this);
        showScreen(0, null);
    }

    // screen 0 shows the game canvas, any other value asks for the player's name
    public final void showScreen(int screen, Unit handler) {
        if (screen == 0) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        pendingHandler = handler;
        Form form;
        form = new Form("\u8bf7\u8f93\u5165\u540d\u5b57");
        form.setCommandListener(this);
        // The field accepts at most 6 characters with constraint 0 (any text) and starts with a
        // default name filled in.
        nameField = new TextField("\u540d\u5b57", "\u8428\u4fee\u5361", 6, 0);
        okCommand = new Command("\u786e\u5b9a", 1, 1);
        form.append(nameField);
        form.addCommand(okCommand);
        Display.getDisplay(this).setCurrent(form);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
    }

    public final void exitGame() {
        // The static canvas reference is cleared before the platform is told the MIDlet has
        // finished.
        canvas = null;
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        String name;
        if (command == okCommand) {
            // A null or empty entry leaves the form open and the handler pending.
            if ((name = nameField.getString()) == null || name.equals("")) {
                return;
            }
            // Form references are dropped before the game starts. pendingHandler must be non-null
            // here, as set by showScreen.
            nameField = null;
            okCommand = null;
            playerName = name;
            pendingHandler.skipMotion();
            pendingHandler = null;
            GameCanvas.playerName = playerName;
            GameCanvas.startGame();
            showScreen(0, null);
        }
    }
}
