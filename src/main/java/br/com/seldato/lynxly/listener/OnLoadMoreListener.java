/*
 * Single no-argument callback fired when more items should load.
 */
package br.com.seldato.lynxly.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
