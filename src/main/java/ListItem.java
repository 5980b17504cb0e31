import javax.microedition.lcdui.Image;

/**
 * One row of an ItemList. x and y are relative to the list box, and lines is text wrapped to
 * width by addItem.
 */
public final class ListItem {
    /**
     * The list this row belongs to, set once here.
     */
    ItemList owner;
    Image icon;
    String text;
    String[] lines;
    int x;
    int y;
    int width;
    int height;
    int flags;
    /**
     * Set per row by the list; showResults asks for a blinking row only for the player.
     */
    boolean pinned;
    boolean blink;

    public ListItem(ItemList owner) {
        this.owner = owner;
    }
}
