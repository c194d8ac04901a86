// Stands in for the uni-app host: the page container that a component is put in.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
