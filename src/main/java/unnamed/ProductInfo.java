package unnamed;

/**
 * <p>
 * The product that the agent keeps up to date.
 * </p>
 */
public class ProductInfo {
    private String name = null;

    public ProductInfo(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
