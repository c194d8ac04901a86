// Stands in for the uni-app host: a page callback that a component method answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
