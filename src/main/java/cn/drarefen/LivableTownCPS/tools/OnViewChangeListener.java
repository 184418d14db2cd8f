/*
 * Callback interface that receives a single int through OnViewChange.
 */
package cn.drarefen.LivableTownCPS.tools;

public interface OnViewChangeListener {
	void OnViewChange(int view);
}
