package example;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.util.Date;

/**
 * The example's managed type: an immutable unique key on id, kept as the identity key, and a
 * non-unique ordered key on quantity.
 */
@Managed
@KeyList(keys = {
        @Key(name = "ById", fields = { "id" }, unique = true, ordered = false, mutable = false),
        @Key(name = "ByQuantity", fields = { "quantity" }, unique = false, ordered = true, mutable = true) })
public class Item {

    enum Color {
        RED, GREEN, BLUE
    }

    int id;
    String name;
    Integer quantity;
    Date added;
    Color color;

    private Item() {
    }

    Item(int id, String name, Integer quantity, Date added, Color color) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.added = added;
        this.color = color;
    }

    @Override
    public String toString() {
        return id + " " + name + " " + quantity + " " + color + " " + added.getTime();
    }
}
