/*
 * Lets the user edit a TextInput's text in a platform TextBox, then returns to the game canvas.
 * showEditor(item, true) remembers the item, sets input constraints and the initial case from the
 * item's flags and case mode, and shows the box. commandAction hides the box by calling
 * showEditor(..., false). On OK it then copies the typed text into the remembered item, and on
 * Cancel it drops the text. One TextBox and one currentItem are shared across all edits.
 */
package com.norlenor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final class EditTextScreen implements CommandListener
{
	private final Command okCommand;
	private final Command cancelCommand;
	MIDlet midlet;
	TextBox textBox;
	private TextInput currentItem;
	
    public EditTextScreen(String okLabel,String cancelLabel)
    {
    	
    	midlet = null;
    	currentItem = null;
    	
    	midlet = GameApp.midlet;
    	
        // OK gets the higher priority.
        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
        // Starts with a maximum of 100 characters and no constraints; showEditor changes both per
        // item.
        textBox = new TextBox("", "", 100, 0);
        textBox.setCommandListener(this);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        
    }

    void showEditor(TextInput tw, boolean isVisible)
    {
    	
        // The item is remembered even when flag 0x2 below makes the editor return without opening.
        currentItem = tw;
        
        if (isVisible)
        {
            if ((currentItem.getFlags() & 0x2) == 2) {
                return;
            }

            int constraints = TextField.ANY;
		    // Flag 0x1 clear means digits only; flag 0x4 adds password masking on top of either
		    // mode.
		    if( ( currentItem.getFlags() & 0x1 ) != 0x1 )
		    	constraints = TextField.NUMERIC;
    	    if ((currentItem.getFlags() & 0x4) == 4) {
    	    	constraints |= TextField.PASSWORD;
    	    }
    	    
    	    try { textBox.setConstraints(constraints); } catch (Exception ex) { }
        
    	    String s = "MIDP_LOWERCASE_LATIN";
    	    if (currentItem.getCaseMode() != 0) s = "MIDP_UPPERCASE_LATIN";
    	    textBox.setInitialInputMode(s);
    	    
            String title = currentItem.getText();
            if (title == null || title.length() <= 0)
            	title = "";

            // The item's limit is set first, so setString is checked against it. A limit of 0 or
            // less keeps the old maximum.
            if (currentItem.getMaxLength() > 0)
                textBox.setMaxSize(currentItem.getMaxLength());
            
            // setString throws when the text is longer than the maximum size or breaks the
            // constraints; the exception is swallowed.
            try { textBox.setString(title); } catch (Exception ef) { }
            
            Display.getDisplay(midlet).setCurrent(textBox);
            
        } else {
            // Switches back to the game canvas in full-screen mode.
            Display.getDisplay(midlet).setCurrent(GameApp.canvas);
            GameApp.canvas.setFullScreenMode(true);
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Hides the editor first for either command, so Cancel only needs to skip the copy below.
        showEditor(currentItem, false);

        if (c == okCommand && currentItem != null)
            currentItem.setText(textBox.getString());
    }
}
