/*
 * A serializable name paired with a list of items, exposed only through getters.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

public class NamedItems<T> implements Serializable {
    String name;
    List<T> items;

    public String getName() {
        return name;
    }

    public List<T> getItems() {
        return items;
    }
}
