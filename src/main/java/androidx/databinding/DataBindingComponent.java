package androidx.databinding;

/**
 * The app's binding component: written here as the data-binding compiler would generate it. No
 * layout uses binding adapters, so it declares nothing.
 */
public interface DataBindingComponent {
}
