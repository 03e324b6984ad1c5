#!/bin/sh
# Stand-in for the journal program's launcher, which these machines lack. It records in
# journal-opened.txt, in the working directory, that the journal was opened, with the date
# and the entries that Journal_Database then holds. Nothing more.
{
    echo "journal opened: $(date)"
    find Journal_Database | sort
} >> journal-opened.txt
