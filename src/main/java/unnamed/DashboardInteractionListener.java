package unnamed;

/**
 * Implemented by the dashboard activity that hosts the wallet state fragments.
 */
public interface DashboardInteractionListener {
}
