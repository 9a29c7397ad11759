/*
 * Mutable record of an id, icon file name, display name and content, each a public field set by
 * the constructor.
 */
package mx.com.tellalio.coolmanager.popup;

public class Item {

    public int Id;
    public String IconFile;
    public String Name;
    public String Content;

    public Item(int id, String iconFile, String name, String content){
        this.Id = id;
        this.IconFile = iconFile;
        this.Name = name;
        this.Content = content;
    }
}
