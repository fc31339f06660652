// Stand-in for the Branch SDK's error (io.branch.referral.BranchError): a message and a code.
package io.branch.referral

class BranchError(val message: String, val errorCode: Int) {
    companion object {
        const val ERR_BRANCH_INVALID_REQUEST = -116
    }
}
