/*
 * Declares a single static method whose body is empty.
 */
package ru.quavirix.wannawash.utils.view;

public class ScrollViewManager {

    public static void setUpScrollable(){
    }
}
