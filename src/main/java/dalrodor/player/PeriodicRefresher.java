/*
 * Refreshes the activity every 500 ms by reposting itself on the activity's handler until the
 * static stopped flag is set.
 */
package dalrodor.player;

 class PeriodicRefresher implements Runnable {
        final ListActivity activity;

        PeriodicRefresher(ListActivity activity){this.activity = activity;}
        
        public void run() {
        	if (ListActivity.stopped==false) {
                activity.refresh();
                activity.handler.postDelayed(this, 500);
             }
        }
    }
