/*
 * Router contract that adds a boolean-returning goBack to BaseRouter.
 */
package com.quavaren.hubbard;

import com.quavaren.hubbard.widget.BaseRouter;

public interface MainRouter extends BaseRouter {
    boolean goBack();
}
