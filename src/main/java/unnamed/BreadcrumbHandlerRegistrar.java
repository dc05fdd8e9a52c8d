/*
 * The handler is never stored; only a fixed failure message is passed on.
 */
package unnamed;

public class BreadcrumbHandlerRegistrar implements oq {

    @Override
    public void b(nq handler) {
        cf2.f().b("Could not register handler for breadcrumbs events.");
    }
}
