#!/bin/sh
# Stand-in for the MNP host's ticket script, for tests and tries on this machine only.
# It accepts the account and password that the stand-in host (MnpHost) puts in
# MNP_ACCOUNT and MNP_ACCOUNT_PASSWORD, and prints a ticket made from the number, date and session.
if [ $# -ne 5 ]; then
    echo "Usage: $0 ACCOUNT ACCOUNT_PASSWORD NUMBER MMDD SESSION" >&2
    exit 2
fi
if [ "$1" != "$MNP_ACCOUNT" ] || [ "$2" != "$MNP_ACCOUNT_PASSWORD" ]; then
    echo "Error: Invalid account or password"
    exit 0
fi
echo "MNP$4$5$3"
