-- Schema of the database that GenericResource reads and writes.
CREATE DATABASE IF NOT EXISTS minesweeper;
USE minesweeper;

CREATE TABLE IF NOT EXISTS players (
    Email VARCHAR(255) NOT NULL PRIMARY KEY,
    Pass VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS games (
    ID_Game INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ID_Player VARCHAR(255) NOT NULL,
    ID_Player2 VARCHAR(255) NULL,
    Matrix VARCHAR(256) NOT NULL,
    Turn VARCHAR(255) NULL,
    Uncover_Matrix VARCHAR(256) NOT NULL
);
