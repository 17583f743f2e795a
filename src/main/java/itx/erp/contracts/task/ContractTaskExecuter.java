package itx.erp.contracts.task;

import itx.erp.contracts.model.Contract;
import itx.erp.contracts.service.ContractService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import belnorix.util.AppLogger;

/**
 * Background runner, started with the program: at once and then every hour it renews the active
 * contracts whose renewal date has passed and rebuilds the task events.
 */
public class ContractTaskExecuter implements Runnable {

	protected ContractService contractService;

	protected ScheduledExecutorService scheduler;

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	/**
	 * Starts the hourly run on a daemon thread, the first run at once; a second call does nothing.
	 */
	public synchronized void start() {
		if (scheduler != null)
			return;

		scheduler = Executors.newSingleThreadScheduledExecutor((r) -> {
			Thread t = new Thread(r, "ContractTaskExecuter");
			t.setDaemon(true);
			return t;
		});
		scheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.HOURS);
	}

	/**
	 * One run: renew every active contract (renewContract skips those without auto-renew, without
	 * end date or not yet due), then rebuild the task events. A failing contract does not stop the
	 * others; no exception leaves the run, so the schedule goes on.
	 */
	@Override
	public synchronized void run() {
		try {
			Map<String, Object> opts = new HashMap<String, Object>();
			opts.put("status", "active");

			for (Contract c : contractService.searchContract(opts).getObjects()) {
				try {
					contractService.renewContract(c);
				} catch (Exception ex) {
					AppLogger.log("ContractTaskExecuter: renewing contract " + c.getContractId() + " failed: " + ex.getMessage());
					ex.printStackTrace();
				}
			}

			contractService.cronGenerateRefTasks();
		} catch (Exception ex) {
			AppLogger.log("ContractTaskExecuter: run failed: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
