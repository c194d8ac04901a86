// Stands in for the uni-app host: the data that the page gives a new component.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
