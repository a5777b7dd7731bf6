package com.tibco.ep.dtm.store.file;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * A managed type with an immutable unique key, a mutable unique key and a non-unique ordered key.
 */
@Managed
@KeyList(keys = { @Key(name = "ById", fields = { "id" }, unique = true, ordered = false, mutable = false),
        @Key(name = "ByName", fields = { "name" }, unique = true, ordered = false, mutable = true),
        @Key(name = "ByQuantity", fields = { "quantity" }, unique = false, ordered = true, mutable = true) })
public class Item {
    int id;
    String name;
    int quantity;
    String note;

    Item() {
    }

    Item(int id, String name, int quantity) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
    }
}
