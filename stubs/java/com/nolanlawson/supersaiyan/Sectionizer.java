// Stand-in for SuperSaiyanScrollView (com.nolanlawson:supersaiyan-scrollview), not served: gives
// the section an item belongs to.
package com.nolanlawson.supersaiyan;

public interface Sectionizer<E> {
    CharSequence toSection(E input);
}
