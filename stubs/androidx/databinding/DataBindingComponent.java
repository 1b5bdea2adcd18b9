// Stand-in for the data-binding component interface the data-binding compiler generates per app;
// the app binds no adapters that need one.
package androidx.databinding;

public interface DataBindingComponent {
}
