/*
 * Makes a set of CheckBoxes act like radio buttons: select clears every member and then checks the
 * chosen one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SelectionGroup
{

    public Vector items;

    public SelectionGroup()
    {
        items = new Vector();
    }

    public final void add(CheckBox checkbox)
    {
        items.addElement(checkbox);
    }

    public final void select(CheckBox checkbox)
    {
        // A box that was never added is ignored. Selecting a box that is already checked changes
        // nothing, so the others are not cleared.
        if (items.contains(checkbox))
        {
            if (!checkbox.checked)
            {
                deselectAll();
                checkbox.setChecked(true);
            }
        }
    }

    private void deselectAll()
    {
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements())
        {
            CheckBox checkbox = (CheckBox)enumeration.nextElement();
            checkbox.setChecked(false);
        }
    }
}
