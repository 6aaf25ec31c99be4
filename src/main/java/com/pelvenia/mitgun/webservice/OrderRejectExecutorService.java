/*
 * Reuses the accept flow unchanged and only swaps three inherited fields, so executeReject runs
 * executeAccept with the reject command, dispatch type and success text.
 */
package com.pelvenia.mitgun.webservice;

import com.pelvenia.mitgun.DispatchedActivity;
import com.pelvenia.mitgun.DispatchedDetailsActivity;

/**
 * Rejects dispatched orders: the same request, queueing and replies as
 * OrderAcceptExecutorService, under the rejectorder command.
 */
public class OrderRejectExecutorService extends OrderAcceptExecutorService {

	public OrderRejectExecutorService(DispatchedActivity act, String orderNo) {
		super(act, orderNo);
		// Called after super(), so these values overwrite whatever the parent constructor set.
		setReject();
	}

	public OrderRejectExecutorService(DispatchedDetailsActivity act,
			String orderNo) {
		super(act, orderNo);
		setReject();
	}

	private void setReject() {
		this.command = "rejectorder";
		this.dispatchType = "REJECT_ORDER";
		this.successMessage = "Order rejected successfully";
	}

	public void executeReject() {
		executeAccept();
	}
}
