package me.lol768.toggleBlocks;

/** The jobs that 002 shares with 001, run on 002. */
public class SharedJobs002Test extends SharedJobsTest {
}
