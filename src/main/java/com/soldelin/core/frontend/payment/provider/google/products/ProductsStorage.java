/*
 * Keeps two views of the products from the last request: a list of PaymentProduct and Google's
 * details by id. They are set through separate setters, so each view is only as fresh as its last
 * set.
 */
package com.soldelin.core.frontend.payment.provider.google.products;

import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products of the last products request, as the game sees them and as Google describes them.
 * Each set replaces what the previous request left.
 */
public class ProductsStorage {

    /**
     * Both containers are final and are cleared and refilled, so the caller's collections are
     * copied in and never held.
     */
    private final List<PaymentProduct> products = new ArrayList<>();
    private final Map<String, ProductDetails> productDetails = new HashMap<>();

    public void setProducts(List<PaymentProduct> products) {
        this.products.clear();
        // Duplicate ids in the input are kept; a lookup returns the first match.
        this.products.addAll(products);
    }

    public void setProductDetails(Map<String, ProductDetails> productDetails) {
        this.productDetails.clear();
        this.productDetails.putAll(productDetails);
    }

    /** @return The product with the identifier, or null. */
    public PaymentProduct getPaymentProduct(String productIdentifier) {
        // Linear search in insertion order. A null argument matches no product.
        for (PaymentProduct product : products) {
            if (product.getProductIdentifier().equals(productIdentifier)) {
                return product;
            }
        }
        return null;
    }

    /** @return Google's details of the product, or null. */
    public ProductDetails getProductDetail(String productIdentifier) {
        return productDetails.get(productIdentifier);
    }

    public int getReceivedProductsCount() {
        return products.size();
    }
}
