// Stand-in for the afinal library (net.tsz.afinal): marks a field to be filled with the view of the given id;
// click names a method of the same object taking a View, bound as the view's click listener.
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    int id();

    /**
     * afinal also offers longClick, itemClick, itemLongClick and select; only click exists here.
     */
    String click() default "";
}
